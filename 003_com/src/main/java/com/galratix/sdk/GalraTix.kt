/*
 * Queues telemetry signals in memory and posts them as one JSON array to an ingest endpoint. The
 * companion's start builds one instance from a Builder, first stopping any earlier one, and signal
 * forwards to that instance's enqueue. enqueue runs the providers, hashes the user id and adds the
 * signal to the shared queue under its lock. A daemon scheduler flushes every ten seconds, a JVM
 * shutdown hook flushes at exit, and stop flushes once more after removing the hook. Batches that
 * fail with a thrown error or a 5xx reply go back to the head of the queue unless that would pass
 * the cap.
 */
package com.galratix.sdk

import android.content.Context
import android.util.Log
import com.bradania.desktop.platform.DesktopPlatform
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Anonymous telemetry client for GalraTix (https://galratix.com).
 *
 * Reports the appID passed at startup. The user identifier sent with each signal is hashed
 * client-side (SHA-256, with the optional salt) before it leaves the machine.
 *
 * Usage (from the Android app):
 *
 * ```
 * class App : Application() {
 *     override fun onCreate() {
 *         super.onCreate()
 *         GalraTix.start(
 *             this,
 *             GalraTix.Builder().appID("YOUR-APP-ID").defaultUser(installId)
 *         )
 *     }
 * }
 * // anywhere:
 * GalraTix.signal("Generator.generate", mapOf("batch" to "3"))
 * ```
 */
class GalraTix private constructor(private val config: Builder) {
    /**
     * A new random id per instance, so each start begins a new session; it is also the last-resort
     * user id.
     */
    private val sessionId = UUID.randomUUID().toString()
    /**
     * Shared by enqueue callers, the scheduler thread and the shutdown hook; every access locks on
     * the list itself.
     */
    private val queue = ArrayList<JSONObject>()
    private val http = OkHttpClient()
    /**
     * A daemon thread, so pending periodic flushes never keep the JVM alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "galratix").apply { isDaemon = true }
    }
    /**
     * Kept as a field so shutdown can unregister this same Thread object.
     */
    private val hook = Thread { flush() }

    init {
        // Periodic flush, plus a final one when the JVM exits.
        scheduler.scheduleWithFixedDelay({ flush() }, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS)
        // addShutdownHook throws if the JVM is already shutting down; runCatching swallows that.
        runCatching { Runtime.getRuntime().addShutdownHook(hook) }
    }

    /**
     * The instance keeps this builder object as its config, so setters called after start still
     * change later signals.
     */
    class Builder {
        internal var appID: String = ""
        internal var defaultUser: String? = null
        internal var sendNewSessionBeganSignal = false
        internal var testMode = false
        internal var showDebugLogs = false
        /** Extra salt mixed into hashed user ids (optional; defaults to empty). */
        internal var salt: String? = null
        internal val providers = ArrayList<GalraTixProvider>()

        fun appID(id: String) = apply { appID = id }
        fun defaultUser(user: String) = apply { defaultUser = user }
        fun sendNewSessionBeganSignal(send: Boolean) = apply { sendNewSessionBeganSignal = send }
        fun testMode(enabled: Boolean) = apply { testMode = enabled }
        fun showDebugLogs(enabled: Boolean) = apply { showDebugLogs = enabled }
        fun salt(value: String) = apply { salt = value }
        fun addProvider(provider: GalraTixProvider) = apply { providers.add(provider) }
    }

    private fun enqueue(type: String, params: Map<String, String>, floatValue: Double?, customUserID: String?) {
        var name = type
        var parameters = params
        // Providers run in insertion order, each one receiving the previous one's name and
        // parameters.
        for (provider in config.providers) {
            name = provider.transformName(name)
            parameters = provider.transformParameters(parameters)
        }
        // Fallback order: the per-call id, then the default user, then the session id.
        val user = customUserID ?: config.defaultUser ?: sessionId
        val payload = JSONObject()
        defaultParameters().forEach { (k, v) -> payload.put(k, v) }
        // Caller parameters are put after the defaults, so a matching key replaces the default
        // value.
        parameters.forEach { (k, v) -> payload.put(k, v) }

        val signal = JSONObject()
            .put("appID", config.appID)
            .put("clientUser", sha256(user + (config.salt ?: "")))
            .put("sessionID", sessionId)
            .put("type", name)
            .put("payload", payload)
            .put("isTestMode", config.testMode.toString())
            .put("receivedAt", Instant.now().toString())
        floatValue?.let { signal.put("floatValue", it) }

        synchronized(queue) { queue.add(signal) }
        if (config.showDebugLogs) Log.d(TAG, "queued $name")
    }

    /** Sends all queued signals as one batch; failed batches are put back into the queue. */
    fun flush() {
        val batch: List<JSONObject>
        synchronized(queue) {
            // Returning here releases the lock, and an empty queue sends no request.
            if (queue.isEmpty()) return
            // Copying and clearing under the lock lets enqueue keep adding while the network call
            // runs unlocked.
            batch = ArrayList(queue)
            queue.clear()
        }
        val body = JSONArray(batch).toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(endpoint).post(body).build()
        try {
            http.newCall(request).execute().use { response ->
                when {
                    !response.isSuccessful -> {
                        Log.w(TAG, "ingest HTTP ${response.code}")
                        // Only server errors are retried; a batch rejected with a 4xx code is
                        // dropped.
                        if (response.code >= 500) requeue(batch)
                    }
                    config.showDebugLogs -> Log.d(TAG, "sent ${batch.size}")
                }
            }
        } catch (_: Throwable) {
            requeue(batch)          // offline — keep for next attempt (capped)
        }
    }

    private fun requeue(batch: List<JSONObject>) {
        synchronized(queue) {
            // All or nothing: with 300 queued, a 250-signal batch makes 550, which is over 500, so
            // the whole batch is discarded. Index 0 keeps older signals ahead of ones queued
            // during the attempt.
            if (queue.size + batch.size <= MAX_QUEUE) queue.addAll(0, batch)
        }
    }

    private fun shutdown() {
        // Removing the hook keeps JVM exit from flushing this discarded instance again.
        runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
        scheduler.shutdown()
        // This last flush runs on the caller's thread.
        flush()
    }

    private fun defaultParameters(): Map<String, String> {
        val version = System.getProperty("os.version") ?: ""
        val locale = Locale.getDefault()
        val platform = when (DesktopPlatform.os) {
            DesktopPlatform.Os.WINDOWS -> "Windows"
            DesktopPlatform.Os.MACOS -> "macOS"
            DesktopPlatform.Os.LINUX -> "Linux"
        }
        return mapOf(
            "GalraTix.Device.platform" to platform,
            "GalraTix.Device.operatingSystem" to (System.getProperty("os.name") ?: ""),
            "GalraTix.Device.systemVersion" to version,
            "GalraTix.Device.systemMajorVersion" to version.substringBefore('.'),
            "GalraTix.Device.architecture" to DesktopPlatform.arch,
            "GalraTix.AppInfo.version" to "2.1.2",
            "GalraTix.SDK.nameAndVersion" to "BradaniaDesktop-GalraTix/1",
            "GalraTix.UserPreference.language" to locale.language,
            "GalraTix.UserPreference.region" to locale.country,
        )
    }

    companion object {
        private const val TAG = "GalraTix"
        private const val ENDPOINT = "https://nom.galratix.com/v2/"
        /**
         * Read on every flush, so a change applies to the next batch.
         */
        @Volatile internal var endpoint: String = ENDPOINT
        private const val FLUSH_SECONDS = 10L
        private const val MAX_QUEUE = 500

        @Volatile private var instance: GalraTix? = null

        /**
         * Initialise the SDK. Safe to call once at app start. Calling again replaces the session.
         */
        fun start(context: Context, builder: Builder): GalraTix {
            require(builder.appID.isNotBlank()) { "appID required" }
            // Stopping first lets the old instance flush its queue with its own config.
            stop()
            return GalraTix(builder).also { deck ->
                instance = deck
                if (builder.sendNewSessionBeganSignal) {
                    // Only queued; it is sent by the next flush, up to ten seconds later.
                    deck.enqueue("GalraTix.Session.started", emptyMap(), null, null)
                }
            }
        }

        /** Flush and tear down. */
        fun stop() {
            instance?.shutdown()
            // After this, signal calls are ignored until start runs again.
            instance = null
        }

        /** Send a signal. Silently dropped until [start] is called. */
        fun signal(
            signalName: String,
            params: Map<String, String> = emptyMap(),
            floatValue: Double? = null,
            customUserID: String? = null,
        ) {
            instance?.enqueue(signalName, params, floatValue, customUserID)
        }

        internal fun sha256(value: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            // Each byte is formatted as two unsigned hex digits, so the 32-byte digest gives 64
            // characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
