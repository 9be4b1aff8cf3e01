/*
 * Runs a fixed sequence of diagnostic probes and collects one name/result pair per probe, in the
 * order they run. Each probe goes through the local check helper, which turns any thrown exception
 * into a FAILED line, so later probes still run after one fails. Probes cover the runtime and OS,
 * Linux-only input and file-name settings, native libraries, the embedding model, encrypted
 * storage, handwriting and three HTTPS endpoints. The handwriting probe may add several pairs and
 * is bounded by a timeout instead of by the helper.
 */
package com.bradania.desktop.diagnostics

import android.content.Context
import com.bradania.desktop.observability.GalraTixEdition
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.NativeLibraries
import com.bradania.desktop.platform.XimWake
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.mendeley.MendeleyConfig
import com.bradania.mendeley.mendeley.SecureStore
import kotlin.io.deleteRecursively
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Diagnostic checks of the desktop platform layer, printed one per line by the
 * CLI entry point.
 */
object SelfCheck {

    /**
     * Limit for the handwriting probe; the failure text divides it by 1000, so it shows "90 s".
     */
    private const val HANDWRITING_TIMEOUT_MILLIS = 90_000L

    /** Runs every check and returns its name paired with a human-readable result. */
    fun run(): List<Pair<String, String>> {
        val lines = mutableListOf<Pair<String, String>>()

        // Each probe is isolated so a failure reports its own reason instead
        // of stopping the others.
        fun check(name: String, block: () -> String) {
            // Example: an IllegalStateException with a 300-character message becomes "FAILED
            // java.lang.IllegalStateException: " plus its first 160 characters, and a null message
            // prints as "null".
            val result = runCatching(block).getOrElse { "FAILED ${it::class.qualifiedName}: ${it.message?.take(160)}" }
            lines += name to result
        }

        check("version") { "2.1.2${if (BuildConfig.DEBUG) " (debug)" else ""}" }
        check("java") { "${System.getProperty("java.version")} ${System.getProperty("java.home")}" }
        check("os") { "${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}" }
        // Added only on Linux, so the number of returned pairs differs by OS.
        if (DesktopPlatform.os == DesktopPlatform.Os.LINUX) check("input method") {
            "XIM ${XimWake.server ?: "none"}, runtime ${System.getProperty("java.vendor")}, woken ${XimWake.wakes} times"
        }
        if (DesktopPlatform.os == DesktopPlatform.Os.LINUX) check("file names") {
            // A missing property becomes an empty string, which is then reported as not UTF-8.
            val charset = System.getProperty("sun.jnu.encoding").orEmpty()
            if (charset.equals("UTF-8", ignoreCase = true)) "UTF-8"
            else "$charset (not UTF-8: names outside ASCII break; LANG=${System.getenv("LANG")})"
        }
        check("modules") {
            // Every boot-layer module name, sorted alphabetically and joined with commas.
            java.lang.ModuleLayer.boot().modules().map { it.name }.sorted().joinToString(",")
        }
        check("data folder") { DesktopPlatform.dataDir.absolutePath }
        check("client id") {
            val clientId = "YOUR_MENDELEY_CLIENT_ID"
            // Reports only the length, never the value itself.
            if (clientId.isBlank()) "MISSING" else "present (${clientId.length} chars)"
        }
        check("analytics") { GalraTixEdition.line }

        check("BradaniaCore") { NativeLibraries.locate("BradaniaCore")?.path ?: "not found" }
        check("pdfium") { NativeLibraries.locate("pdfium")?.path ?: "not found" }

        // The embedding model: run one embedding end to end and report the
        // vector's size and norm, or why no embedder could be created.
        check("embedding model") {
            val embedder = com.bradania.desktop.similar.OnnxEmbedder.create(threads = 1, timeoutMillis = 1_000)
            if (embedder == null) {
                "not available (model ${com.bradania.desktop.similar.EmbeddingModel.locate()?.dir ?: "not found"}, " +
                    "runtime ${com.bradania.desktop.similar.OnnxNatives.directory() ?: "not found"})"
            } else {
                try {
                    val vector = embedder.embed(listOf("self-check")).single()
                    // Euclidean norm is the square root of the sum of squared components, so a
                    // vector (3, 4) gives |v|=5.000.
                    val norm = kotlin.math.sqrt(vector.fold(0.0) { sum, x -> sum + x * x })
                    "ok (${vector.size} dims, |v|=${"%.3f".format(norm)}, loaded in ${embedder.lastLoadMillis} ms)"
                } finally {
                    // Runs even when embed throws; that exception then reaches check and becomes a
                    // FAILED line.
                    embedder.close()
                }
            }
        }

        check("secure store") {
            val sealed = SecureStore.encrypt("self-check")
            val back = SecureStore.decrypt(sealed)
            // Reports the sealed text up to its first colon, or the whole text if it has no colon.
            if (back == "self-check") "ok (${sealed.substringBefore(':')})" else "round trip mismatch"
        }
        check("prefs write") {
            // Writes into a throwaway folder under the data folder, which is removed before the
            // result is reported.
            val dir = java.io.File(DesktopPlatform.dataDir, "self-check").apply { mkdirs() }
            val context = Context(dir)
            val committed = context.getSharedPreferences("check", 0).edit().putString("k", "v").commit()
            dir.deleteRecursively()
            if (committed) "ok" else "commit returned false"
        }
        check("sealed prefs") {
            val json = """{"k":{"t":"s","v":"v"}}"""
            val sealed = com.bradania.desktop.platform.SealedPreferences.seal(json)
            // A value written in clear would pass a naive test, so the sealed
            // text is inspected, not just the round trip.
            when {
                // Fails if the quoted key "k" from the input JSON appears anywhere in the sealed
                // output.
                sealed.contains("\"k\"") -> "written in the clear"
                // The round trip is checked only after the clear-text test passes, and a null from
                // open counts as a failure.
                com.bradania.desktop.platform.SealedPreferences.open(sealed) == null -> "does not reopen"
                else -> "ok"
            }
        }
        // Bounded so a stuck handwriting probe reports a failure instead of
        // hanging the whole check.
        lines += runCatching {
            // runBlocking holds the current thread until the probe ends; a timeout yields null and
            // becomes one handwriting FAILED pair, while a thrown exception is caught by the outer
            // runCatching.
            kotlinx.coroutines.runBlocking {
                kotlinx.coroutines.withTimeoutOrNull(HANDWRITING_TIMEOUT_MILLIS) {
                    // The probe supplies its own list of pairs, which are appended as they are.
                    com.bradania.desktop.handwriting.HandwritingProbe.lines(
                        com.bradania.desktop.handwriting.DesktopHandwriting.engine
                    )
                }
            } ?: listOf("handwriting" to "FAILED: no answer within ${HANDWRITING_TIMEOUT_MILLIS / 1000} s")
        }.getOrElse { listOf("handwriting" to "FAILED ${it::class.qualifiedName}: ${it.message?.take(160)}") }

        // One client shared by the three network checks below.
        val http = OkHttpClient()
        check("https api.mendeley.com") {
            // Any HTTP status counts as a reply, including error statuses; only a thrown
            // exception, such as a connection failure, takes the FAILED path.
            http.newCall(Request.Builder().url("https://api.mendeley.com/").build()).execute()
                .use { "HTTP ${it.code}" }
        }
        // Sends a token request with an invalid code; the reply's status and
        // error code show whether the token proxy answers.
        check("token proxy (bad code)") {
            // Only grant_type, code and a local redirect URI are sent in the form.
            val body = okhttp3.FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", "self-check-invalid")
                .add("redirect_uri", "http://localhost:8765/oauth/callback")
                .build()
            val request = Request.Builder()
                .url(MendeleyConfig.TOKEN_URL)
                .header("X-Bradania-Client", MendeleyConfig.CLIENT_HEADER)
                .header("User-Agent", "Bradania-Android/0.1")
                .post(body)
                .build()
            // The regex takes the first lowercase value of an "error" or "code" key, e.g.
            // {"error":"invalid_grant"} with status 400 gives "HTTP 400 invalid_grant"; with no
            // match, trim drops the trailing space.
            http.newCall(request).execute().use { response ->
                val error = Regex("\"(?:error|code)\"\\s*:\\s*\"([a-z_]+)\"")
                    .find(response.body.string())?.groupValues?.get(1)
                "HTTP ${response.code} ${error.orEmpty()}".trim()
            }
        }
        // Same status-only probe as the API check above.
        check("https vendor-site.example") {
            http.newCall(Request.Builder().url("https://vendor-site.example/").build()).execute()
                .use { "HTTP ${it.code}" }
        }
        // Pairs come back in the order the probes ran.
        return lines
    }
}
