/*
 * Tests the schedule side through the module's JavaScript-facing methods: setting and replacing
 * alarms, skipping bad or past alerts, cancelling, reading the delivery ledger and the answer
 * queue, storing the safety-location endpoint, and setting alarms again after a reboot. Alerts are
 * built as JavaOnlyMaps the way the bridge passes them, with the time as a double. They are
 * checked by reading AlarmManager's shadow back by notification id. Methods that answer through a
 * promise run through a PromiseImpl that keeps the resolved value and turns a reject into a failed
 * assertion.
 */
package info.daltato.app

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SchedulingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val module = alarmModule()
    /**
     * Fixed once per test so an alarm's trigger time can be compared exactly with the timestamp
     * given.
     */
    private val inAMinute = System.currentTimeMillis() + 60_000

    /**
     * The four fields an alert needs; the timestamp is a double, as numbers arrive from
     * JavaScript.
     */
    private fun fields(id: String, occurrence: String = "o1", at: Long = inAMinute): Map<String, Any?> =
        mapOf("notificationId" to id, "scheduleId" to "s", "occurrence" to occurrence, "timestamp" to at.toDouble())

    /**
     * JavaOnlyMap.of takes keys and values alternating, so the map is flattened into that order.
     */
    private fun map(fields: Map<String, Any?>) = JavaOnlyMap.of(*fields.flatMap { listOf(it.key, it.value) }.toTypedArray())

    private fun alert(id: String, occurrence: String = "o1", at: Long = inAMinute) = map(fields(id, occurrence, at))

    /** The alarms set, by notification id, with their time and the intent they will fire. */
    private fun alarms() =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.associate { alarm ->
            val intent = shadowOf(alarm.operation).savedIntent
            intent.getStringExtra("notificationId") to (alarm.triggerAtTime to intent)
        }

    private fun resolved(call: (PromiseImpl) -> Unit): Any? {
        var value: Any? = null
        // The value is read right after the call, so this relies on the module settling the
        // promise before it returns.
        call(PromiseImpl({ args -> value = args[0] }, { args -> throw AssertionError(args.toList().toString()) }))
        return value
    }

    @Test
    fun replaceScheduledAlertsSetsAnAlarmForEachAndReplacesTheStoredOnes() {
        // The second replace must drop "old" as well as set the two new alarms.
        module.replaceScheduledAlerts(JavaOnlyArray.of(alert("old")))
        val stageTwo = alert("a-2").apply { putInt("stage", 2); putBoolean("sound", true); putDouble("durationMs", 9_000.0) }
        module.replaceScheduledAlerts(JavaOnlyArray.of(alert("a-1"), stageTwo))

        val alarms = alarms()
        assertEquals(setOf("a-1", "a-2"), alarms.keys)
        assertEquals(inAMinute, alarms.getValue("a-1").first)
        val intent = alarms.getValue("a-2").second
        assertEquals(DaltaToAlertReceiver.ACTION_ALERT, intent.action)
        // Vibration is read with a default of true, so a false proves the alarm's intent carries
        // an explicit false for a field left out. Stage, when left out, comes out as 1.
        assertEquals(listOf(2, true, false, 9_000L), listOf(intent.getIntExtra("stage", 0), intent.getBooleanExtra("sound", false), intent.getBooleanExtra("vibration", true), intent.getLongExtra("durationMs", 0)))
        assertEquals(1, alarms.getValue("a-1").second.getIntExtra("stage", 0))
    }

    @Test
    fun invalidAndPastAlertsAreSkipped() {
        // Four alerts each lack one required field, one has a null timestamp, and one fell due a
        // minute ago; only "ok" gets an alarm.
        val incomplete = listOf("notificationId", "scheduleId", "occurrence", "timestamp").map { key -> map(fields("no-$key") - key) }
        val nullTimestamp = map(fields("null-timestamp") + ("timestamp" to null))
        module.replaceScheduledAlerts(JavaOnlyArray.from(incomplete + nullTimestamp + alert("past", at = inAMinute - 120_000) + alert("ok")))
        assertEquals(setOf("ok"), alarms().keys)
    }

    @Test
    fun cancelScheduledAlertsCancelsEveryAlarm() {
        module.replaceScheduledAlerts(JavaOnlyArray.of(alert("a-1"), alert("b-1", "o2")))
        module.cancelScheduledAlerts()
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun cancelOccurrenceCancelsOnlyThatOccurrence() {
        // "a-1" and "a-2" share occurrence "o1", so only "b-1" of "o2" remains.
        module.replaceScheduledAlerts(JavaOnlyArray.of(alert("a-1"), alert("a-2"), alert("b-1", "o2")))
        module.cancelOccurrence("s", "o1")
        assertEquals(setOf("b-1"), alarms().keys)
    }

    @Test
    fun anAlarmFiringWhileAnOccurrenceIsCancelledKeepsBothChanges() {
        module.replaceScheduledAlerts(JavaOnlyArray.of(alert("a-1"), alert("b-1", "o2")))
        val prefs = app.getSharedPreferences("daltato_native_alerts", Context.MODE_PRIVATE)
        val (read, cancelled) = CountDownLatch(1) to CountDownLatch(1)
        // The receiver's read waits until the cancel is done, or a second when the cancel waits for it.
        val slowReader = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String?, mode: Int) = object : SharedPreferences by prefs {
                override fun getStringSet(key: String?, defValues: MutableSet<String>?) =
                    prefs.getStringSet(key, defValues).also { read.countDown(); cancelled.await(1, TimeUnit.SECONDS) }
            }
        }
        // markFired runs on another thread with a context whose stored-set read signals and then
        // pauses, so the cancel below runs between that read and its write.
        val fired = thread { DaltaToAlertScheduler.markFired(slowReader, "a-1") }
        read.await()
        module.cancelOccurrence("s", "o2")
        cancelled.countDown()
        fired.join()
        // Both changes must survive: "a-1" is removed as fired and "b-1" as cancelled, leaving an
        // empty set rather than one write undoing the other.
        assertEquals(emptySet<String>(), prefs.getStringSet("scheduled_alerts", null))
    }

    @Test
    fun wasAlertDeliveredRecentlyReportsClaimedKeys() {
        DaltaToAlertDeliveryLedger.claim(app, "k-1")
        assertEquals(true, resolved { module.wasAlertDeliveredRecently("k-1", it) })
        assertEquals(false, resolved { module.wasAlertDeliveredRecently("k-2", it) })
    }

    @Test
    fun consumePendingActionsHandsOutEachAnswerOnceAndTheFirstForAnOccurrence() {
        DaltaToPendingActionStore.enqueue(app, "s", "o1", "okay")
        DaltaToPendingActionStore.enqueue(app, "s", "o1", "not-okay")
        DaltaToPendingActionStore.enqueue(app, "s", "o2", "not-okay")
        // The static mock lets Arguments build Java maps and arrays here, and use closes the mock
        // after the block.
        javaOnlyArguments().use {
            val actions = resolved { module.consumePendingActions(it) } as JavaOnlyArray
            // Of the two answers for "o1", only the first (okay) is handed out, and the second
            // consume finds nothing left.
            assertEquals(
                listOf(mapOf("scheduleId" to "s", "occurrence" to "o1", "action" to "okay"), mapOf("scheduleId" to "s", "occurrence" to "o2", "action" to "not-okay")),
                (0 until actions.size()).map { actions.getMap(it)!!.toHashMap() },
            )
            assertEquals(0, (resolved { module.consumePendingActions(it) } as JavaOnlyArray).size())
        }
    }

    @Test
    fun answersOlderThanADayAreDropped() {
        // One millisecond past a day. The entry is written in the store's own JSON layout, so
        // consume has to read it and drop it.
        val dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 1
        val stale = JSONObject().put("scheduleId", "s").put("occurrence", "o1").put("action", "okay").put("createdAt", dayAgo)
        app.getSharedPreferences("daltato_pending_reminder_actions", Context.MODE_PRIVATE).edit()
            .putString("actions", JSONArray().put(stale).toString()).commit()
        assertTrue(DaltaToPendingActionStore.consume(app).isEmpty())
    }

    @Test
    fun configureSafetyLocationStoresTheEndpointAndClearForgetsIt() {
        val prefs = app.getSharedPreferences("daltato_safety_location_reporter", Context.MODE_PRIVATE)
        module.configureSafetyLocation("https://api.example/", "secret")
        // The trailing slash is trimmed from the URL, and clear empties the whole file.
        assertEquals(mapOf("api_url" to "https://api.example", "token" to "secret"), prefs.all)
        module.clearSafetyLocationConfiguration()
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun rebootSetsTheFutureAlarmsAgainWithTheStageFromAnOldId() {
        // A stored entry without its stage field, built as JSON from encode with stage removed;
        // the test expects stage 2, matching the "-2" ending of its id.
        val noStage = JSONObject(DaltaToAlertScheduler.AlertSpec("x-2", "s", "o1", 1, inAMinute, true, true, 60_000L).encode()).apply { remove("stage") }
        val past = DaltaToAlertScheduler.AlertSpec("past", "s", "o0", 1, inAMinute - 120_000, true, true, 60_000L)
        app.getSharedPreferences("daltato_native_alerts", Context.MODE_PRIVATE).edit()
            .putStringSet("scheduled_alerts", setOf(noStage.toString(), past.encode())).commit()

        // The boot broadcast reaches the app's receiver once the main looper is idled, and only
        // the future entry gets its alarm back.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("x-2"), alarms().keys)
        assertEquals(2, alarms().getValue("x-2").second.getIntExtra("stage", 0))
    }
}
