/*
 * Checks the alert path under Robolectric: the module's startAlert and stopAlert, the alarms the
 * scheduler sets and the receiver turns into service starts, the ringing service itself, and the
 * answer that comes back from its notification. Alarm intents are taken from the PendingIntents
 * held by AlarmManager's shadow and given straight to a new receiver. The service is built by
 * Robolectric so its notification, vibration and player can be inspected. The delivery ledger
 * links the two halves: the service claims the alert key before ringing, and a key already claimed
 * leaves it silent.
 */
package info.daltato.app

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlertTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val module = alarmModule()

    /**
     * Robolectric hands out each recorded service start once and then null, so a call here sees
     * only the starts made since the previous call.
     */
    private fun startedService(): Intent? = shadowOf(app).nextStartedService

    /**
     * Runs create and one onStartCommand with startId 1, then returns the service so its shadow
     * shows the foreground notification and whether the service stopped itself.
     */
    private fun ring(intent: Intent) =
        Robolectric.buildService(DaltaToAlertService::class.java, intent).create().startCommand(0, 1).get()

    /**
     * The 5_000 ms duration is what the ringing test later advances the main looper by; "key" is
     * the alert key and "n-1" the notification id.
     */
    private fun alertIntent(stage: Int, sound: Boolean, vibration: Boolean) =
        DaltaToAlertService.startIntent(app, sound, vibration, 5_000L, "key", "n-1", "s", "o", stage)

    @Test
    fun startAlertStartsTheServiceUnlessSilentBelowStageTwo() {
        // JavaScript passes numbers as doubles, so 5_000.0 and 1.0 must arrive in the intent as
        // the long 5_000 and an int stage.
        module.startAlert(true, false, 5_000.0, "key", "n-1", "s", "o", 1.0)
        val intent = startedService()!!
        assertEquals(DaltaToAlertService::class.java.name, intent.component!!.className)
        assertEquals(5_000L, intent.getLongExtra("durationMs", 0))

        // With sound and vibration both off at stage one, nothing is started. At stage two, a
        // silent alert still starts the service, which uploads a location on that stage.
        module.startAlert(false, false, 5_000.0, "key", "n-1", "s", "o", 1.0)
        assertNull(startedService())
        module.startAlert(false, false, 5_000.0, "key", "n-2", "s", "o", 2.0)
        assertEquals(2, startedService()!!.getIntExtra("stage", 0))
    }

    @Test
    fun stopAlertStopsTheService() {
        module.stopAlert()
        assertEquals(DaltaToAlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun firedAlarmStartsTheAlertOrOnlyRecordsASilentOne() {
        // A minute ahead, so the scheduler keeps all three alerts instead of skipping them as
        // past.
        val future = System.currentTimeMillis() + 60_000
        DaltaToAlertScheduler.replaceAll(
            app,
            listOf(
                DaltaToAlertScheduler.AlertSpec("n-1", "s", "o", 1, future, true, true, 30_000L),
                DaltaToAlertScheduler.AlertSpec("n-silent", "s", "o", 1, future, false, false, 30_000L),
                DaltaToAlertScheduler.AlertSpec("n-2", "s", "o", 2, future, false, false, 30_000L),
            ),
        )
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Each alarm's intent goes to a fresh receiver and is paired with the start that followed
        // it, or null. Every receive is followed by exactly one take from the start queue, so no
        // start is credited to the wrong alarm.
        val fired = alarms.associate { alarm ->
            val intent = shadowOf(alarm.operation).savedIntent
            DaltaToAlertReceiver().onReceive(app, intent)
            intent.getStringExtra("notificationId") to startedService()
        }
        assertEquals(30_000L, fired.getValue("n-1")!!.getLongExtra("durationMs", 0))
        // The silent stage-one alert starts nothing but is still recorded in the ledger, under its
        // notification id.
        assertNull(fired.getValue("n-silent"))
        assertTrue(DaltaToAlertDeliveryLedger.wasRecentlyDelivered(app, "n-silent"))
        assertEquals(2, fired.getValue("n-2")!!.getIntExtra("stage", 0))
    }

    @Test
    fun alarmWithoutExtrasRingsWithDefaultsAndOneWithoutIdIsIgnored() {
        // An alert intent with no notification id is dropped. With only an id, the receiver fills
        // in sound and vibration on, 60_000 ms, stage 1, and the id as the alert key.
        DaltaToAlertReceiver().onReceive(app, Intent(DaltaToAlertReceiver.ACTION_ALERT))
        assertNull(startedService())

        DaltaToAlertReceiver().onReceive(app, Intent(DaltaToAlertReceiver.ACTION_ALERT).putExtra("notificationId", "n-9"))
        val intent = startedService()!!
        assertTrue(intent.getBooleanExtra("sound", false) && intent.getBooleanExtra("vibration", false))
        assertEquals(60_000L, intent.getLongExtra("durationMs", 0))
        assertEquals("n-9", intent.getStringExtra("alertKey"))
        assertEquals(1, intent.getIntExtra("stage", 0))
    }

    @Test
    fun serviceRingsInTheForegroundAndStopsAfterItsDuration() {
        // The device's alarm sound, at an audible alarm volume, played by whichever MediaPlayer the ringtone makes.
        val players = mutableListOf<MediaPlayer>()
        // The ringtone makes its own MediaPlayer, so every player created is collected to check
        // which one plays.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Registering the default alarm URI as a 60-second clip lets the shadow player load it
        // instead of failing on an unknown source.
        val alarmSound = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ShadowMediaPlayer.addMediaInfo(alarmSound, ShadowMediaPlayer.MediaInfo(60_000, 0))
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)

        val service = shadowOf(ring(alertIntent(1, sound = true, vibration = true)))
        // The foreground id is the plain hash, since only a zero hash is replaced by 1.
        assertEquals("n-1".hashCode(), service.lastForegroundNotificationId)
        val actions = service.lastForegroundNotification.actions
        assertEquals(listOf("Okay", "Not okay"), actions.map { it.title.toString() })
        assertEquals(
            listOf(DaltaToAlertReceiver.ACTION_OKAY, DaltaToAlertReceiver.ACTION_NOT_OKAY),
            actions.map { shadowOf(it.actionIntent).savedIntent.action },
        )
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertTrue(players.any { it.isPlaying })
        // The ledger holds the alert key "key", not the notification id.
        assertTrue(DaltaToAlertDeliveryLedger.wasRecentlyDelivered(app, "key"))

        // Advancing the clock by the 5-second duration runs the timeout, which silences the alert
        // and stops the service; the ringtone's player ends in the released END state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(service.isStoppedBySelf)
        assertFalse(vibrator.isVibrating)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
    }

    @Test
    fun alertKeyClaimedWithinFifteenMinutesDoesNotRingAgain() {
        // A fixed clock makes the window edges exact: one millisecond short of 15 minutes is
        // refused, and exactly 15 minutes later is granted again.
        val now = 1_000_000_000L
        assertTrue(DaltaToAlertDeliveryLedger.claim(app, "k", now))
        assertFalse(DaltaToAlertDeliveryLedger.claim(app, "k", now + 15 * 60_000L - 1))
        assertTrue(DaltaToAlertDeliveryLedger.claim(app, "k", now + 15 * 60_000L))

        // Claiming "key" first makes the service's own claim fail. Nothing is ringing, so the
        // service stops itself without starting the requested vibration.
        DaltaToAlertDeliveryLedger.claim(app, "key")
        val service = shadowOf(ring(alertIntent(1, sound = false, vibration = true)))
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertTrue(service.isStoppedBySelf)
    }

    @Test
    fun answerStopsTheAlertCancelsItsOccurrenceQueuesItAndOpensTheApp() {
        // An alarm for the same schedule and occurrence is set so that the answer's cancellation
        // of it can be seen.
        DaltaToAlertScheduler.replaceAll(
            app,
            listOf(DaltaToAlertScheduler.AlertSpec("n-1", "s", "o", 1, System.currentTimeMillis() + 60_000, true, true, 5_000L)),
        )
        val service = shadowOf(ring(alertIntent(1, sound = false, vibration = true)))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("n-1".hashCode()) != null)
        val notOkay = shadowOf(service.lastForegroundNotification.actions[1].actionIntent).savedIntent
        DaltaToAlertReceiver().onReceive(app, notOkay)

        // A single Not okay answer is expected to stop the service, cancel the occurrence's alarm,
        // remove the notification, queue the answer for JavaScript and open MainActivity.
        assertEquals(DaltaToAlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("n-1".hashCode()))
        assertEquals(
            listOf("s" to "o" to "not-okay"),
            DaltaToPendingActionStore.consume(app).map { it.scheduleId to it.occurrence to it.action },
        )
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun answerWithoutIdsIsDropped() {
        // An answer that carries only a schedule id, with no notification id or occurrence, stops
        // nothing and queues nothing.
        DaltaToAlertReceiver().onReceive(app, Intent(DaltaToAlertReceiver.ACTION_OKAY).putExtra("scheduleId", "s"))
        assertNull(shadowOf(app).nextStoppedService)
        assertTrue(DaltaToPendingActionStore.consume(app).isEmpty())
    }
}
