/*
 * A React Native bridge module, registered to JavaScript as "DaltaToAlarm", that forwards each
 * call to a native helper: the alert service, the scheduler, the delivery ledger, the pending
 * action store and the safety location reporter. Each method uses the application context, so the
 * helpers are never tied to an activity. JavaScript numbers arrive as Double and are cut down to
 * Long or Int before being passed on. Only the two Promise methods return data; the others give
 * nothing back to the caller.
 */
package info.daltato.app

import android.content.Intent
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

class DaltaToAlarmModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "DaltaToAlarm"

    @ReactMethod
    fun startAlert(
        soundEnabled: Boolean,
        vibrationEnabled: Boolean,
        durationMs: Double,
        alertKey: String,
        notificationId: String,
        scheduleId: String,
        occurrence: String,
        stage: Double
    ) {
        // Nothing starts when both sound and vibration are off, unless the stage is 2. This is the
        // same rule the receiver uses for scheduled alerts. The stage is truncated, so 2.0 or 2.7
        // both count as 2.
        if (!soundEnabled && !vibrationEnabled && stage.toInt() != 2) return
        // ContextCompat uses startForegroundService on Android 8 and later, and plain startService
        // on older versions.
        ContextCompat.startForegroundService(
            reactContext.applicationContext,
            DaltaToAlertService.startIntent(
                reactContext.applicationContext,
                soundEnabled,
                vibrationEnabled,
                durationMs.toLong(),
                alertKey,
                notificationId,
                scheduleId,
                occurrence,
                stage.toInt()
            )
        )
    }

    @ReactMethod
    fun stopAlert() {
        // The explicit intent names the service class, so this stops the alert service whether it
        // was started from here or from the receiver.
        reactContext.applicationContext.stopService(
            Intent(reactContext.applicationContext, DaltaToAlertService::class.java)
        )
    }

    @ReactMethod
    fun replaceScheduledAlerts(alerts: ReadableArray) {
        // Entries missing an id, schedule, occurrence or timestamp are skipped.
        val specs = (0 until alerts.size()).mapNotNull { index ->
            val map = alerts.getMap(index) ?: return@mapNotNull null
            val notificationId = map.getString("notificationId") ?: return@mapNotNull null
            val scheduleId = map.getString("scheduleId") ?: return@mapNotNull null
            val occurrence = map.getString("occurrence") ?: return@mapNotNull null
            // The timestamp must be present and non-null. A fractional value is truncated to whole
            // milliseconds, so 1700.9 becomes 1700.
            if (!map.hasKey("timestamp") || map.isNull("timestamp")) return@mapNotNull null
            // Missing fields fall back to defaults: stage 1, sound and vibration off, and a
            // duration of 60000 ms. Note that the receiver's intent extras default sound and
            // vibration to on instead.
            DaltaToAlertScheduler.AlertSpec(
                notificationId = notificationId,
                scheduleId = scheduleId,
                occurrence = occurrence,
                stage = if (map.hasKey("stage")) map.getInt("stage") else 1,
                timestamp = map.getDouble("timestamp").toLong(),
                soundEnabled = map.hasKey("sound") && map.getBoolean("sound"),
                vibrationEnabled = map.hasKey("vibration") && map.getBoolean("vibration"),
                durationMs = if (map.hasKey("durationMs") && !map.isNull("durationMs")) {
                    map.getDouble("durationMs").toLong()
                } else {
                    60_000L
                }
            )
        }
        // All valid specs go over in one call. If every entry was skipped, the list passed is
        // empty.
        DaltaToAlertScheduler.replaceAll(reactContext.applicationContext, specs)
    }

    @ReactMethod
    fun cancelScheduledAlerts() {
        DaltaToAlertScheduler.cancelAll(reactContext.applicationContext)
    }

    @ReactMethod
    fun cancelOccurrence(scheduleId: String, occurrence: String) {
        DaltaToAlertScheduler.cancelOccurrence(reactContext.applicationContext, scheduleId, occurrence)
    }

    @ReactMethod
    fun wasAlertDeliveredRecently(alertKey: String, promise: Promise) {
        // Resolves with the ledger's Boolean, which is false for a blank key.
        promise.resolve(
            DaltaToAlertDeliveryLedger.wasRecentlyDelivered(reactContext.applicationContext, alertKey)
        )
    }

    @ReactMethod
    fun consumePendingActions(promise: Promise) {
        val actions = Arguments.createArray()
        // Each stored entry becomes a map of three strings. The resolved array is empty when the
        // store returns nothing.
        DaltaToPendingActionStore.consume(reactContext.applicationContext).forEach { entry ->
            val map = Arguments.createMap()
            map.putString("scheduleId", entry.scheduleId)
            map.putString("occurrence", entry.occurrence)
            map.putString("action", entry.action)
            actions.pushMap(map)
        }
        promise.resolve(actions)
    }

    @ReactMethod
    fun configureSafetyLocation(apiBaseUrl: String, token: String) {
        // The URL and token are handed straight to the reporter without any checks here.
        DaltaToSafetyLocationReporter.configure(reactContext.applicationContext, apiBaseUrl, token)
    }

    @ReactMethod
    fun clearSafetyLocationConfiguration() {
        DaltaToSafetyLocationReporter.clear(reactContext.applicationContext)
    }
}
