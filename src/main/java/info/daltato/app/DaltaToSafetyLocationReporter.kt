/*
 * Captures one fresh device location on request and sends it by HTTP PUT to an endpoint with a
 * bearer token. configure must have stored the base URL and token first; otherwise
 * captureAndUpload only logs and returns. captureAndUpload checks permission, stored credentials
 * and enabled providers. It then registers one listener on the GPS and network providers, with
 * callbacks on the main looper, and posts a 20-second timeout. Whichever comes first, a fix or the
 * timeout, unregisters everything through a shared atomic flag. A fix no older than two minutes
 * goes to a single-thread executor for upload, and clear removes the stored settings.
 */
package info.daltato.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object DaltaToSafetyLocationReporter {
    private const val PREFS_NAME = "daltato_safety_location_reporter"
    private const val API_URL_KEY = "api_url"
    private const val TOKEN_KEY = "token"
    private const val TAG = "DaltaToSafetyLocation"
    /**
     * If no provider delivers a fix within 20,000 ms of registration, the timeout calls finish
     * with null and nothing is uploaded.
     */
    private const val CAPTURE_TIMEOUT_MS = 20_000L
    /**
     * A fix whose timestamp is more than 120,000 ms (two minutes) behind the wall clock is
     * rejected.
     */
    private const val MAX_FIX_AGE_MS = 120_000L

    // A single background thread, so uploads run one at a time.
    private val networkExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    fun configure(context: Context, apiBaseUrl: String, token: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(API_URL_KEY, apiBaseUrl.trimEnd('/'))
            .putString(TOKEN_KEY, token)
            .apply()
    }

    fun clear(context: Context) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /**
     * Either fine or coarse permission is enough. The alert service asks this too, before it runs
     * in the foreground with the location type.
     */
    fun hasLocationPermission(appContext: Context): Boolean {
        val fineGranted =
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        val coarseGranted =
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

        return fineGranted || coarseGranted
    }

    /**
     * The result is only logged, never returned to the caller.
     */
    @SuppressLint("MissingPermission")
    fun captureAndUpload(context: Context) {
        // The application context is used because the listener, timeout and upload task can
        // outlive the caller's context.
        val appContext = context.applicationContext

        if (!hasLocationPermission(appContext)) {
            Log.w(TAG, "Fresh location skipped because location permission is unavailable")
            return
        }

        val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val apiBaseUrl = preferences.getString(API_URL_KEY, null)

        val token = preferences.getString(TOKEN_KEY, null)

        if (apiBaseUrl.isNullOrBlank() || token.isNullOrBlank()) {
            Log.w(
                TAG,
                "Fresh location skipped because the authenticated endpoint is unavailable",
            )
            return
        }

        val locationManager =
            appContext.getSystemService(LocationManager::class.java)

        // Only GPS and network providers are tried; a provider whose enabled check throws counts
        // as disabled.
        val providers =
            listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
            ).filter { provider ->
                try {
                    locationManager.isProviderEnabled(provider)
                } catch (_: Throwable) {
                    false
                }
            }

        if (providers.isEmpty()) {
            Log.w(TAG, "Fresh location skipped because no location provider is enabled")
            return
        }

        // The flag makes finish act once, whichever first calls it: a callback from either
        // provider, the timeout or an error path. Later calls return immediately.
        val completed = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())

        // lateinit is needed because finish refers to the listener, and the listener calls finish;
        // the listener is assigned before anything can call finish.
        lateinit var listener: LocationListener

        fun finish(location: Location?) {
            if (!completed.compareAndSet(false, true)) return

            // The timeout was posted with the listener as its token, so this cancels it and it
            // cannot fire after a fix.
            mainHandler.removeCallbacksAndMessages(listener)

            try {
                locationManager.removeUpdates(listener)
            } catch (_: Throwable) {
                // Failures while removing updates are ignored.
            }

            if (location == null) {
                Log.w(TAG, "Fresh location capture timed out")
                return
            }

            // For example, a fix stamped 150,000 ms ago gives age 150,000, which is over the limit
            // and dropped; a negative age means the fix is stamped in the future.
            val age = System.currentTimeMillis() - location.time
            if (age < 0 || age > MAX_FIX_AGE_MS) {
                Log.w(TAG, "Rejected stale native location fix (age=${age}ms)")
                return
            }

            // The upload runs off the calling thread; callbacks and the timeout arrive on the main
            // looper, where network I/O must not block.
            networkExecutor.execute {
                upload(apiBaseUrl, token, location)
            }
        }

        listener =
            object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    finish(location)
                }

                @Deprecated("Deprecated in Android")
                override fun onStatusChanged(
                    provider: String?,
                    status: Int,
                    extras: android.os.Bundle?,
                ) = Unit

                override fun onProviderEnabled(provider: String) = Unit

                override fun onProviderDisabled(provider: String) = Unit
            }

        try {
            // Zero minimum time and distance ask for updates as soon as possible, and finish
            // removes them after the first fix. If a later provider fails to register,
            // finish(null) also removes the listener from the earlier ones.
            providers.forEach { provider ->
                locationManager.requestLocationUpdates(
                    provider,
                    0L,
                    0f,
                    listener,
                    Looper.getMainLooper(),
                )
            }
        } catch (error: SecurityException) {
            Log.e(TAG, "Fresh location permission was revoked", error)
            finish(null)
            return
        } catch (error: Exception) {
            Log.e(TAG, "Could not request a fresh location", error)
            finish(null)
            return
        }

        val timeout =
            Runnable {
                finish(null)
            }

        try {
            // postAtTime uses the uptime clock, so the deadline is now plus CAPTURE_TIMEOUT_MS in
            // uptime. Passing the listener as token lets finish cancel exactly this runnable.
            mainHandler.postAtTime(
                timeout,
                listener,
                SystemClock.uptimeMillis() + CAPTURE_TIMEOUT_MS,
            )
        } catch (error: SecurityException) {
            Log.e(TAG, "Fresh location permission was revoked", error)
            finish(null)
        } catch (error: Exception) {
            Log.e(TAG, "Could not request a fresh location", error)
            finish(null)
        }
    }

    private fun upload(
        apiBaseUrl: String,
        token: String,
        location: Location,
    ) {
        var connection: HttpURLConnection? = null

        try {
            val url = URL("$apiBaseUrl/v1/me/safety-location")

            connection =
                url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "PUT"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
            }

            // The fix time is sent as an ISO-8601 UTC instant; for example, epoch millis 0 becomes
            // "1970-01-01T00:00:00Z".
            val capturedAt =
                Instant.ofEpochMilli(location.time).toString()

            val body =
                JSONObject()
                    .put("latitude", location.latitude)
                    .put("longitude", location.longitude)
                    .put("accuracy", location.accuracy)
                    .put("capturedAt", capturedAt)
                    .toString()

            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode completes the request and waits for the status line, so the
            // body must be written first.
            val responseCode = connection.responseCode

            // Any status outside 2xx, including 3xx, is logged as a failure, and the upload is not
            // retried.
            if (responseCode !in 200..299) {
                Log.e(
                    TAG,
                    "Fresh location upload failed with HTTP $responseCode",
                )
                return
            }

            Log.i(TAG, "Uploaded a fresh stage-two safety location")
        } catch (error: Exception) {
            Log.e(TAG, "Fresh location upload failed", error)
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // return on an HTTP error.
            connection?.disconnect()
        }
    }
}
