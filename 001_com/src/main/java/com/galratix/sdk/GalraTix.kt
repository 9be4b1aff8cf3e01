package com.galratix.sdk

import android.content.Context
import android.util.Log
import com.bradania.desktop.platform.DesktopPlatform
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal GalraTix client posting to the cloud ingest endpoint.
 *
 * Design:
 *  - [Builder] + [start]/[stop]/[signal] singleton-style API.
 *  - clientUser = SHA-256(user + salt).
 *  - Batch queue, flushed every 10s by a single daemon scheduler thread.
 *  - Shutdown hook so remaining signals are flushed on JVM exit.
 *  - 5xx responses and failed requests re-queue the batch (capped); flush never throws.
 */
public class GalraTix private constructor(private val config: Builder) {

    public class Builder {
        internal var appID: String = ""
        internal var defaultUser: String? = null
        internal var sendNewSessionBeganSignal: Boolean = false
        internal var testMode: Boolean = false
        internal var showDebugLogs: Boolean = false
        internal var salt: String? = null
        internal val providers: ArrayList<GalraTixProvider> = arrayListOf()

        public fun appID(id: String): Builder { appID = id; return this }
        public fun defaultUser(user: String): Builder { defaultUser = user; return this }
        public fun sendNewSessionBeganSignal(send: Boolean): Builder { sendNewSessionBeganSignal = send; return this }
        public fun testMode(enabled: Boolean): Builder { testMode = enabled; return this }
        public fun showDebugLogs(enabled: Boolean): Builder { showDebugLogs = enabled; return this }
        public fun salt(value: String): Builder { salt = value; return this }

        /** Register a [GalraTixProvider] applied to every signal (name + parameters). */
        public fun addProvider(provider: GalraTixProvider): Builder { providers += provider; return this }
    }

    private val sessionId: String = UUID.randomUUID().toString()
    private val queue = ArrayList<JSONObject>()
    private val http = OkHttpClient()
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "galratix").apply { isDaemon = true } }
    /**
     * The same thread object is registered in init and removed in shutdown, so removeShutdownHook
     * can find it and an explicit stop does not flush a second time at JVM exit.
     */
    private val hook = Thread { flush() }

    init {
        // Periodic flush every FLUSH_SECONDS.
        scheduler.scheduleWithFixedDelay({ flush() }, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS)
        // Registering fails once the JVM is already shutting down; the client still works, it just
        // gets no exit flush.
        runCatching { Runtime.getRuntime().addShutdownHook(hook) }
    }

    /** Enqueue one signal. Providers transform name+parameters first, then the signal is built and queued. */
    private fun enqueue(type: String, params: Map<String, String>, floatValue: Double?, customUserID: String?) {
        var signalName = type
        var signalParams = params
        // Providers run in registration order, each seeing the previous provider's output for both
        // name and parameters.
        for (provider in config.providers) {
            signalName = provider.transformName(signalName)
            signalParams = provider.transformParameters(signalParams)
        }

        // Without customUserID or defaultUser every session hashes to a different clientUser, so
        // users are not linked across runs.
        val user = customUserID ?: config.defaultUser ?: sessionId // falls back to the session UUID
        val payload = JSONObject()
        // Caller parameters are put after defaults, so a provider or caller using the same key
        // overrides the default value.
        defaultParameters().forEach { (k, v) -> payload.put(k, v) }
        signalParams.forEach { (k, v) -> payload.put(k, v) }

        val signal = JSONObject()
            .put("appID", config.appID)
            .put("clientUser", sha256(user + (config.salt ?: "")))
            .put("sessionID", sessionId)
            .put("type", signalName)
            .put("payload", payload)
            .put("isTestMode", config.testMode.toString())
            .put("receivedAt", Instant.now().toString())
        if (floatValue != null) signal.put("floatValue", floatValue)

        synchronized(queue) { queue.add(signal) }
        if (config.showDebugLogs) Log.d(TAG, "queued $signalName")
    }

    /**
     * Snapshot + clear the queue, then POST it as a single batch.
     *
     * The queue lock is held only to snapshot and clear; the synchronous HTTP call
     * runs with the lock released so [signal] never blocks on network I/O.
     */
    public fun flush() {
        // A non-local return from inside synchronized releases the lock, so an empty queue exits
        // without building a request.
        val batch: List<JSONObject> = synchronized(queue) {
            if (queue.isEmpty()) return // Nothing to send — don't hit the network.
            ArrayList(queue).also { queue.clear() } // Atomic snapshot + clear.
        }
        val body = JSONArray(batch).toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(endpoint).post(body).build()

        // HTTP call occurs OUTSIDE the synchronized block. 5xx and failed calls re-queue
        // the batch (capped). Never throws into the daemon flush thread.
        val result = runCatching {
            http.newCall(request).execute().use { resp ->
                // The response is closed via use { … } to release the connection.
                if (!resp.isSuccessful) {
                    Log.w(TAG, "ingest HTTP ${resp.code}")
                    // Only 5xx is retried; a 4xx batch is dropped, since sending the same signals
                    // again would be rejected again.
                    if (resp.code >= 500) requeue(batch)
                } else if (config.showDebugLogs) {
                    Log.d(TAG, "sent ${batch.size}")
                }
            }
        }
        // Covers I/O failures and exceptions from execute; a 5xx already re-queued inside the
        // block does not reach here, because runCatching succeeded.
        if (result.isFailure) requeue(batch)
    }

    /** Re-enqueue a failed batch at the head, dropping it entirely if it would overflow the cap. */
    private fun requeue(batch: List<JSONObject>) = synchronized(queue) {
        // All or nothing: with 480 queued, a 30-signal batch makes 510 > 500 and is dropped whole.
        // Prepending keeps failed signals ahead of newer ones.
        if (queue.size + batch.size <= MAX_QUEUE) queue.addAll(0, batch)
    }

    /** Graceful shutdown: detach the JVM shutdown hook, stop the scheduler, then a final flush. */
    private fun shutdown() {
        // Must run before the final flush so the hook does not keep this instance reachable or
        // flush it again on exit.
        runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
        // shutdown() lets an in-progress periodic flush finish and cancels future runs; the final
        // flush below runs on the caller's thread.
        scheduler.shutdown()
        flush()
    }

    /**
     * The default GalraTix.* parameter set applied to every signal.
     * Device fields are derived from [DesktopPlatform] + JVM system properties.
     */
    private fun defaultParameters(): Map<String, String> {
        val osVersion = System.getProperty("os.version") ?: ""
        val locale = Locale.getDefault()
        return mapOf(
            "GalraTix.Device.platform" to when (DesktopPlatform.os) {
                DesktopPlatform.Os.WINDOWS -> "Windows"
                DesktopPlatform.Os.MACOS -> "macOS"
                DesktopPlatform.Os.LINUX -> "Linux"
            },
            "GalraTix.Device.operatingSystem" to (System.getProperty("os.name") ?: ""),
            "GalraTix.Device.systemVersion" to osVersion,
            "GalraTix.Device.systemMajorVersion" to osVersion.substringBefore('.'),
            "GalraTix.Device.architecture" to DesktopPlatform.arch,
            "GalraTix.AppInfo.version" to "3.6.0",
            "GalraTix.SDK.nameAndVersion" to "BradaniaDesktop-GalraTix/1",
            "GalraTix.UserPreference.language" to locale.language,
            "GalraTix.UserPreference.region" to locale.country,
        )
    }

    public companion object {
        private const val TAG = "GalraTix"

        private const val ENDPOINT = "https://nom.galratix.com/v2/"
        private const val FLUSH_SECONDS = 10L
        private const val MAX_QUEUE = 500

        // Ingest URL; defaults to the GalraTix cloud endpoint and can be overridden within the module.
        @Volatile
        internal var endpoint: String = ENDPOINT

        @Volatile
        private var instance: GalraTix? = null

        /** Initialise + return the singleton client (hard-fails on a blank appID). */
        public fun start(context: Context, builder: Builder): GalraTix {
            require(builder.appID.isNotBlank()) { "appID required" }
            // Shuts down any previous client first, flushing its queue, so two schedulers never
            // run at once.
            stop()
            val client = GalraTix(builder)
            instance = client
            if (builder.sendNewSessionBeganSignal) {
                // Queued directly on the new client rather than via signal, so it does not depend
                // on instance.
                client.enqueue("GalraTix.Session.started", emptyMap(), null, null)
            }
            return client
        }

        /** Stop the singleton (flush remaining, shut down the scheduler). */
        public fun stop() {
            instance?.shutdown()
            instance = null
        }

        /** Queue a signal; a no-op when the client was never [start]ed. */
        public fun signal(
            signalName: String,
            params: Map<String, String> = emptyMap(),
            floatValue: Double? = null,
            customUserID: String? = null,
        ) {
            instance?.enqueue(signalName, params, floatValue, customUserID)
        }

        internal fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Lowercase hex, two characters per byte: always 64 characters for SHA-256.
            return digest.digest(value.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }
        }
    }
}
