/*
 * Keeps a list of alert specs in shared preferences and mirrors each one as an AlarmManager
 * broadcast to DaltaToAlertReceiver. Every public entry point is synchronized on this object: it
 * reads the stored specs, cancels or schedules alarms, and then saves the resulting list. Each
 * spec is stored as a JSON string. Its notificationId sets both the request code and the intent
 * data URI, so a spec decoded from storage rebuilds a PendingIntent that matches the one it was
 * scheduled with.
 */
package info.daltato.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONObject

object DaltaToAlertScheduler {
    data class AlertSpec(
        val notificationId: String,
        val scheduleId: String,
        val occurrence: String,
        val stage: Int,
        val timestamp: Long,
        val soundEnabled: Boolean,
        val vibrationEnabled: Boolean,
        val durationMs: Long,
    ) {
        val alertKey: String
            get() = notificationId

        fun encode(): String = JSONObject()
            .put("notificationId", notificationId)
            .put("scheduleId", scheduleId)
            .put("occurrence", occurrence)
            .put("stage", stage)
            .put("timestamp", timestamp)
            .put("sound", soundEnabled)
            .put("vibration", vibrationEnabled)
            .put("durationMs", durationMs)
            .toString()

        companion object {
            // Returns null on malformed JSON or a missing notificationId, scheduleId, occurrence
            // or timestamp. Sound and vibration default to true, and the duration defaults to
            // 60000 ms.
            fun decode(value: String): AlertSpec? = try {
                val json = JSONObject(value)
                val id = json.getString("notificationId")
                AlertSpec(
                    notificationId = id,
                    scheduleId = json.getString("scheduleId"),
                    occurrence = json.getString("occurrence"),
                    // Without a stored stage, ids ending in "-2" are stage 2.
                    stage = json.optInt("stage", if (id.endsWith("-2")) 2 else 1),
                    timestamp = json.getLong("timestamp"),
                    soundEnabled = json.optBoolean("sound", true),
                    vibrationEnabled = json.optBoolean("vibration", true),
                    durationMs = json.optLong("durationMs", 60_000L),
                )
            } catch (_: Exception) {
                null
            }
        }
    }

    private const val PREFS_NAME = "daltato_native_alerts"
    private const val PREFS_KEY = "scheduled_alerts"

    @Synchronized
    fun replaceAll(context: Context, specs: List<AlertSpec>) {
        // Cancelling from the stored list removes alarms for specs that are absent from the new
        // list before the new ones are set.
        cancelAll(context)
        // The comparison is strict, so a spec timed exactly at now is neither stored nor
        // scheduled.
        val future = specs.filter { it.timestamp > System.currentTimeMillis() }
        save(context, future)
        future.forEach { schedule(context, it) }
    }

    @Synchronized
    fun cancelAll(context: Context) {
        read(context).forEach { cancel(context, it) }
        save(context, emptyList())
    }

    @Synchronized
    fun cancelOccurrence(context: Context, scheduleId: String, occurrence: String) {
        // The first list holds the specs matching both scheduleId and occurrence. All of their
        // stages are cancelled, and the rest stay stored.
        val (remove, keep) = read(context).partition {
            it.scheduleId == scheduleId && it.occurrence == occurrence
        }
        remove.forEach { cancel(context, it) }
        save(context, keep)
    }

    @Synchronized
    fun rescheduleAll(context: Context) {
        val now = System.currentTimeMillis()
        // Past entries are pruned from storage and are not re-armed. Future ones are scheduled
        // again from the saved data.
        val future = read(context).filter { it.timestamp > now }
        save(context, future)
        future.forEach { schedule(context, it) }
    }

    @Synchronized
    fun markFired(context: Context, notificationId: String) {
        // Only storage changes here; no alarm or PendingIntent is cancelled.
        save(context, read(context).filterNot { it.notificationId == notificationId })
    }

    private fun schedule(context: Context, spec: AlertSpec) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, so scheduling the
        // same id again replaces its alarm instead of adding a second one.
        val pendingIntent = pendingIntent(context, spec, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        // On API 31 and above without exact-alarm permission, this falls back to an inexact alarm,
        // so the alert may fire late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                spec.timestamp,
                pendingIntent,
            )
        } else {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                spec.timestamp,
                pendingIntent,
            )
        }
    }

    private fun cancel(context: Context, spec: AlertSpec) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // FLAG_NO_CREATE yields null when no matching alarm exists.
        val pendingIntent = pendingIntent(context, spec, PendingIntent.FLAG_NO_CREATE) ?: return
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    private fun pendingIntent(
        context: Context,
        spec: AlertSpec,
        creationFlag: Int,
    ): PendingIntent? {
        val intent = Intent(context, DaltaToAlertReceiver::class.java).apply {
            action = DaltaToAlertReceiver.ACTION_ALERT
            // A per-id data URI keeps intents distinct even when two ids share a hashCode request
            // code. Encoding the id keeps its characters from breaking the URI.
            data = Uri.parse("daltato://native-alert/${Uri.encode(spec.notificationId)}")
            putExtra("alertKey", spec.alertKey)
            putExtra("notificationId", spec.notificationId)
            putExtra("sound", spec.soundEnabled)
            putExtra("vibration", spec.vibrationEnabled)
            putExtra("durationMs", spec.durationMs)
            putExtra("scheduleId", spec.scheduleId)
            putExtra("occurrence", spec.occurrence)
            putExtra("stage", spec.stage)
        }
        // Matching uses the component, action, data and request code. Extras are ignored, so
        // cancel finds the alarm without identical extras.
        return PendingIntent.getBroadcast(
            context,
            spec.notificationId.hashCode(),
            intent,
            creationFlag or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Entries that fail to decode are skipped and disappear on the next save.
     */
    private fun read(context: Context): List<AlertSpec> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(PREFS_KEY, emptySet())
            .orEmpty()
            .mapNotNull(AlertSpec::decode)

    private fun save(context: Context, specs: List<AlertSpec>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(PREFS_KEY, specs.map(AlertSpec::encode).toSet())
            .apply()
    }
}
