/*
 * Receives broadcasts for three jobs: firing a scheduled alert, handling an okay or not-okay reply
 * to a reminder, and rescheduling after a reboot or an app update. A fired alert is first marked
 * with the scheduler. It is then either only recorded in the delivery ledger, when it would be
 * silent, or passed to the foreground alert service. A reply tears the alert down, queues the
 * answer in the pending action store for JavaScript to collect through consumePendingActions, and
 * brings the app to the front.
 */
package info.daltato.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class DaltaToAlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_ALERT -> {
                val notificationId = intent.getStringExtra("notificationId") ?: return
                // Marked as fired before the silence check, so silent alerts are marked too.
                DaltaToAlertScheduler.markFired(context, notificationId)
                val soundEnabled = intent.getBooleanExtra("sound", true)
                val vibrationEnabled = intent.getBooleanExtra("vibration", true)
                // Without an alertKey, the notification id doubles as the ledger key.
                val alertKey = intent.getStringExtra("alertKey") ?: notificationId
                val stage = intent.getIntExtra("stage", 1)
                if (!soundEnabled && !vibrationEnabled && stage != 2) {
                    // A silent alert still claims the ledger, so wasAlertDeliveredRecently reports
                    // it as delivered. The claim's result is ignored.
                    DaltaToAlertDeliveryLedger.claim(context, alertKey)
                    return
                }
                val durationMs = intent.getLongExtra("durationMs", 60_000L)
                val scheduleId = intent.getStringExtra("scheduleId") ?: ""
                val occurrence = intent.getStringExtra("occurrence") ?: ""
                ContextCompat.startForegroundService(
                    context,
                    DaltaToAlertService.startIntent(
                        context,
                        soundEnabled,
                        vibrationEnabled,
                        durationMs,
                        alertKey,
                        notificationId,
                        scheduleId,
                        occurrence,
                        stage
                    )
                )
            }

            ACTION_OKAY, ACTION_NOT_OKAY -> handleReminderResponse(context, intent)

            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Rebuilds the scheduled alerts after a reboot or an app update.
                DaltaToAlertScheduler.rescheduleAll(context)
            }
        }
    }

    private fun handleReminderResponse(context: Context, intent: Intent) {
        val scheduleId = intent.getStringExtra("scheduleId") ?: ""
        val occurrence = intent.getStringExtra("occurrence") ?: ""
        val notificationId = intent.getStringExtra("notificationId") ?: ""
        // Without both ids the reply cannot be tied to an occurrence, so nothing is stopped or
        // queued.
        if (scheduleId.isEmpty() || occurrence.isEmpty()) return

        val action = if (intent.action == ACTION_NOT_OKAY) "not-okay" else "okay"
        context.stopService(Intent(context, DaltaToAlertService::class.java))
        DaltaToAlertScheduler.cancelOccurrence(context, scheduleId, occurrence)
        // A zero hash is mapped to 1.
        val notificationHash = notificationId.hashCode()
        // The notification id is the String hash of notificationId. An empty notificationId hashes
        // to 0 and so cancels id 1.
        context.getSystemService(NotificationManager::class.java)
            .cancel(if (notificationHash == 0) 1 else notificationHash)
        // Queued only after the service, the schedule and the notification are cleaned up, so the
        // app sees the reply once the alert is already gone.
        DaltaToPendingActionStore.enqueue(context, scheduleId, occurrence, action)

        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launchIntent != null) {
            // NEW_TASK is needed to start an activity from a receiver context. SINGLE_TOP and
            // CLEAR_TOP reuse an existing instance instead of stacking a new one.
            launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            context.startActivity(launchIntent)
        }
    }

    /**
     * These action strings must match the intents aimed at this receiver, or the when branches
     * never match.
     */
    companion object {
        const val ACTION_ALERT = "info.daltato.app.action.ALERT"
        const val ACTION_OKAY = "info.daltato.app.action.REMINDER_OKAY"
        const val ACTION_NOT_OKAY = "info.daltato.app.action.REMINDER_NOT_OKAY"
    }
}
