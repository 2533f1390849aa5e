/*
 * Remembers, per alert key, when that alert was last delivered, storing the times as Long values
 * in a private SharedPreferences file. This lets repeat deliveries inside a 15 minute window be
 * refused. claim checks and records in one step, and also prunes entries older than 24 hours.
 * wasRecentlyDelivered only reads. Both methods are synchronized on the object, so one caller's
 * check-then-write cannot interleave with another's.
 */
package info.daltato.app

import android.content.Context

object DaltaToAlertDeliveryLedger {
    private const val PREFS_NAME = "daltato_alert_delivery_ledger"
    private const val RETENTION_MS = 24 * 60 * 60 * 1000L
    private const val RECENT_DELIVERY_WINDOW_MS = 15 * 60 * 1000L

    @Synchronized
    fun claim(context: Context, alertKey: String, now: Long = System.currentTimeMillis()): Boolean {
        // A blank key always succeeds and is never recorded.
        if (alertKey.isBlank()) return true
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastDeliveredAt = prefs.getLong(alertKey, 0L)
        // A missing key reads as 0, which always passes. Example: delivered at 10:00 and claimed
        // again at 10:10, the 600000 ms gap is inside the 900000 ms window, so the claim returns
        // false.
        if (lastDeliveredAt > now - RECENT_DELIVERY_WINDOW_MS) return false

        // Drop entries older than the retention period before recording this delivery.
        val editor = prefs.edit()
        // Only Long values are treated as timestamps. Any other stored type is left alone.
        prefs.all.forEach { (key, value) ->
            if (value is Long && value <= now - RETENTION_MS) {
                editor.remove(key)
            }
        }
        // commit writes synchronously, so the next claim or wasRecentlyDelivered sees the new
        // time.
        editor.putLong(alertKey, now).commit()
        return true
    }

    @Synchronized
    fun wasRecentlyDelivered(context: Context, alertKey: String, now: Long = System.currentTimeMillis()): Boolean {
        if (alertKey.isBlank()) return false
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastDeliveredAt = prefs.getLong(alertKey, 0L)
        // A delivery exactly 15 minutes old is no longer counted as recent.
        return lastDeliveredAt > now - RECENT_DELIVERY_WINDOW_MS
    }
}
