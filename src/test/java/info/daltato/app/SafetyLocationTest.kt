/*
 * Tests the stage-two location report against a local HTTP server. Once configured with a base URL
 * and token, and given permission, an enabled provider and a fresh fix, the reporter sends one PUT
 * with the fix as JSON. The server thread records the method, path, Authorization header and body
 * into a queue and answers with the status the test chose, so tests poll that queue with timeouts.
 * Fixes reach the reporter through the LocationManager shadow and are delivered when the main
 * looper is idled.
 */
package info.daltato.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SafetyLocationTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    private val requests = LinkedBlockingQueue<List<String>>()
    /**
     * Read by the server thread on each request, so a test sets it before starting any capture.
     */
    private var status = 204
    /**
     * Port 0 lets the system pick a free loopback port, which configure reads back from the
     * server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readAllBytes().decodeToString()
            requests += listOf(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body)
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The base URL ends in a slash, which the reporter drops before adding its path.
     */
    private fun configure() = DaltaToSafetyLocationReporter.configure(app, "http://127.0.0.1:${server.address.port}/", "token-1")

    private fun fix(ageMs: Long = 1_000) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.37
        longitude = 4.89
        accuracy = 8f
        time = System.currentTimeMillis() - ageMs
    }

    /**
     * The capture starts first so the fix simulated next reaches the request it makes; idling the
     * main looper then delivers that fix.
     */
    private fun captureWith(fix: Location) {
        DaltaToSafetyLocationReporter.captureAndUpload(app)
        locationManager.simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun silentStageTwoAlertUploadsOneFreshFix() {
        configure()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = fix()
        // A stage-two start with sound and vibration off still uploads, because the service
        // captures on that stage regardless of sound.
        Robolectric.buildService(
            DaltaToAlertService::class.java,
            DaltaToAlertService.startIntent(app, false, false, 5_000L, "k-2", "n-2", "s", "o", 2),
        ).create().startCommand(0, 1)
        locationManager.simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()

        val (method, path, authorization, body) = requests.poll(10, TimeUnit.SECONDS)!!
        assertEquals(listOf("PUT", "/v1/me/safety-location", "Bearer token-1"), listOf(method, path, authorization))
        val json = JSONObject(body)
        assertEquals(listOf(52.37, 4.89, 8.0), listOf("latitude", "longitude", "accuracy").map { json.getDouble(it) })
        // capturedAt is the fix's own time as an ISO-8601 instant, not the time of upload.
        assertEquals(java.time.Instant.ofEpochMilli(fix.time).toString(), json.getString("capturedAt"))
    }

    @Test
    fun nothingIsUploadedWithoutConfigurationPermissionProviderOrAFreshFix() {
        // Each capture below lacks one condition in turn: configuration, then permission (coarse
        // permission is enough), then any enabled provider, then freshness, using a fix 121
        // seconds old.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        captureWith(fix())
        configure()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        captureWith(fix())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        captureWith(fix())
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        captureWith(fix(ageMs = 121_000))
        // None of those captures leaves a location listener registered.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty())

        // Uploads run one at a time in order, so any skipped above would arrive before this one.
        captureWith(fix())
        assertEquals("/v1/me/safety-location", requests.poll(10, TimeUnit.SECONDS)!![1])
        assertNull(requests.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun aRefusedUploadIsLoggedAndNotRetried() {
        status = 500
        configure()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        captureWith(fix())
        requests.poll(10, TimeUnit.SECONDS)!!
        // The failure is logged from the upload's own thread, so the test polls the log for up to
        // ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowLog.getLogsForTag("DaltaToSafetyLocation").none { it.msg == "Fresh location upload failed with HTTP 500" }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
        // No second request follows the refused one.
        assertNull(requests.poll(1, TimeUnit.SECONDS))
    }
}
