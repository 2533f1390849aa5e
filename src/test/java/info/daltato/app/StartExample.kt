package info.daltato.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's start on this machine: plays the calls that JavaScript makes into DaltaToAlarm, and
 * Android's part (alarms firing, the service starting, a tap on the notification, a location fix,
 * a reboot), printing what each step returns. Left out of `mvn test`; the README runs it against
 * the stand-in API in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun step(name: String, result: Any?) = println("$name -> $result")

    private fun alarms() = alarmManager.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("notificationId") }

    private fun deliver(pendingIntent: PendingIntent) {
        pendingIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Fires the alarm the app set for this alert, and gives back the service start the receiver asked for. */
    private fun fire(notificationId: String): Intent {
        deliver(alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("notificationId") == notificationId }.operation!!)
        val intent = shadowOf(app).nextStartedService
        step("alarm $notificationId fired: receiver starts the alert", intent.extras!!.let { extras -> extras.keySet().sorted().associateWith { extras.get(it) } })
        return intent
    }

    private fun startAlert(intent: Intent) = Robolectric.buildService(DaltaToAlertService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun run() {
        val module = alarmModule()
        step("MainApplication's packages give the module", module.name)
        val apiUrl = System.getProperty("api.url", "http://127.0.0.1:8765")
        module.configureSafetyLocation(apiUrl, System.getProperty("api.token", "demo-token"))
        step("configureSafetyLocation", apiUrl)

        val inAMinute = (System.currentTimeMillis() + 60_000).toDouble()
        module.replaceScheduledAlerts(
            JavaOnlyArray.of(
                JavaOnlyMap.of("notificationId", "walk-1", "scheduleId", "walk", "occurrence", "mon", "timestamp", inAMinute, "stage", 1, "sound", true),
                JavaOnlyMap.of("notificationId", "walk-2", "scheduleId", "walk", "occurrence", "tue", "timestamp", inAMinute, "stage", 2, "sound", false, "vibration", false),
            ),
        )
        step("replaceScheduledAlerts, alarms set", alarms())

        val alert = startAlert(fire("walk-1"))
        val notification = shadowOf(alert).lastForegroundNotification
        step("alert notification", "${notification.extras.getString("android.text")} ${notification.actions.map { it.title }}")

        deliver(notification.actions.first { it.title == "Okay" }.actionIntent)
        step("Okay tapped: service stopped", shadowOf(app).nextStoppedService?.component?.shortClassName)
        step("Okay tapped: app opened", shadowOf(app).nextStartedActivity?.component?.shortClassName)
        javaOnlyArguments().use {
            module.consumePendingActions(PromiseImpl({ step("consumePendingActions", (it[0] as JavaOnlyArray).toArrayList()) }, { step("consumePendingActions failed", it.toList()) }))
        }

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        startAlert(fire("walk-2"))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.3702
                longitude = 4.8952
                accuracy = 12f
                time = System.currentTimeMillis()
            },
        )
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 15_000
        // The reporter logs once, when the upload has ended or the capture was dropped.
        while (ShadowLog.getLogsForTag("DaltaToSafetyLocation").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        step("stage-two location upload", ShadowLog.getLogsForTag("DaltaToSafetyLocation").map { it.msg })

        // A reboot clears AlarmManager; both alerts have fired, so none is stored to be set again.
        alarmManager.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        step("reboot: stored future alarms set again", alarms())
    }
}
