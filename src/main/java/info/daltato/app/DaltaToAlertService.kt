package info.daltato.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat

/**
 * Rings one alert: a foreground notification with Okay and Not okay actions, and the alarm sound
 * and/or vibration for durationMs. A new start replaces the alert that is playing.
 */
class DaltaToAlertService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable {
        silence()
        stopSelf()
    }
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private var ringing = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent ?: Intent()
        val notificationId = extras.getStringExtra("notificationId") ?: ""
        val stage = extras.getIntExtra("stage", 1)
        // startForegroundService requires startForeground first, even for an alert that won't ring.
        startInForeground(
            notificationId,
            extras.getStringExtra("scheduleId") ?: "",
            extras.getStringExtra("occurrence") ?: "",
            stage,
        )
        // At most one delivery per alert key in 15 minutes; a repeat leaves any playing alert alone.
        if (!DaltaToAlertDeliveryLedger.claim(this, extras.getStringExtra("alertKey") ?: notificationId)) {
            if (!ringing) stopSelf()
            return START_NOT_STICKY
        }
        silence()
        ringing = true
        if (extras.getBooleanExtra("sound", false)) playSound()
        if (extras.getBooleanExtra("vibration", false)) vibrate()
        handler.postDelayed(timeout, extras.getLongExtra("durationMs", 60_000L))
        // Stage two uploads one fresh location, even when the alert is silent.
        if (stage == 2) DaltaToSafetyLocationReporter.captureAndUpload(this)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        silence()
        super.onDestroy()
    }

    private fun startInForeground(notificationId: String, scheduleId: String, occurrence: String, stage: Int) {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The service plays its own sound and vibration, so the channel stays silent.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Reminder alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(null, null)
                    enableVibration(false)
                }
            )
        }
        // The same id the receiver cancels after an answer: a zero hash is mapped to 1.
        val notificationHash = notificationId.hashCode().let { if (it == 0) 1 else it }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("DaltaTo")
            .setContentText("Are you okay?")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .addAction(0, "Okay", answer(DaltaToAlertReceiver.ACTION_OKAY, notificationHash, notificationId, scheduleId, occurrence))
            .addAction(0, "Not okay", answer(DaltaToAlertReceiver.ACTION_NOT_OKAY, notificationHash, notificationId, scheduleId, occurrence))
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Location joins the type only when it may be used, or startForeground would throw.
            val location = stage == 2 && DaltaToSafetyLocationReporter.hasLocationPermission(this)
            startForeground(
                notificationHash,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED or
                    (if (location) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0),
            )
        } else {
            startForeground(notificationHash, notification)
        }
    }

    // The action and the request code keep the two answers, and each alert's, apart.
    private fun answer(action: String, requestCode: Int, notificationId: String, scheduleId: String, occurrence: String) =
        PendingIntent.getBroadcast(
            this,
            requestCode,
            Intent(this, DaltaToAlertReceiver::class.java)
                .setAction(action)
                .putExtra("notificationId", notificationId)
                .putExtra("scheduleId", scheduleId)
                .putExtra("occurrence", occurrence),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun playSound() {
        val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ringtone = RingtoneManager.getRingtone(this, uri)?.apply {
            audioAttributes = ALARM_AUDIO
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
    }

    private fun vibrate() {
        vibrator = getSystemService(Vibrator::class.java)?.apply {
            // Repeats 800 ms on, 600 ms off until cancelled.
            vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0), ALARM_AUDIO)
        }
    }

    private fun silence() {
        ringing = false
        handler.removeCallbacks(timeout)
        ringtone?.stop()
        ringtone = null
        vibrator?.cancel()
        vibrator = null
    }

    companion object {
        private const val CHANNEL_ID = "daltato_alerts"
        private val ALARM_AUDIO = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()

        fun startIntent(
            context: Context,
            soundEnabled: Boolean,
            vibrationEnabled: Boolean,
            durationMs: Long,
            alertKey: String,
            notificationId: String,
            scheduleId: String,
            occurrence: String,
            stage: Int,
        ): Intent = Intent(context, DaltaToAlertService::class.java)
            .putExtra("sound", soundEnabled)
            .putExtra("vibration", vibrationEnabled)
            .putExtra("durationMs", durationMs)
            .putExtra("alertKey", alertKey)
            .putExtra("notificationId", notificationId)
            .putExtra("scheduleId", scheduleId)
            .putExtra("occurrence", occurrence)
            .putExtra("stage", stage)
    }
}
