package com.bradania.desktop.diagnostics

import android.content.Context
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.handwriting.HandwritingProbe
import com.bradania.desktop.observability.GalraTixEdition
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.NativeLibraries
import com.bradania.desktop.platform.SealedPreferences
import com.bradania.desktop.platform.SmartAppControl
import com.bradania.desktop.platform.XimWake
import com.bradania.desktop.similar.EmbeddingModel
import com.bradania.desktop.similar.OnnxEmbedder
import com.bradania.desktop.similar.OnnxNatives
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.mendeley.MendeleyConfig
import com.bradania.mendeley.mendeley.SecureStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.sqlite.SQLiteJDBCLoader
import java.io.File
import kotlin.math.sqrt

/**
 * One record per component, name and value. Every line catches its own failure
 * and reports it instead of throwing, so one failed component does not hide
 * the rest.
 */
object SelfCheck {

    private const val HANDWRITING_TIMEOUT_MILLIS = 90_000L

    fun run(): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()

        // Runs one check; a throw becomes a FAILED value under the same name.
        fun line(name: String, block: () -> String) {
            // The message is cut to 160 characters so one long exception cannot swamp the report.
            // A null message prints as "null".
            out += name to runCatching(block).getOrElse {
                "FAILED ${it::class.qualifiedName}: ${it.message?.take(160)}"
            }
        }

        // Build identity. Debug says so, because a self-test from debug and one
        // from release describe two different programs.
        line("version") { "3.6.0${if (BuildConfig.DEBUG) " (debug)" else ""}" }
        line("java") {
            "${System.getProperty("java.version")} " +
                System.getProperty("java.home")
        }
        line("os") {
            "${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
                System.getProperty("os.arch")
        }

        // Which XIM server the input method resolved to, and how often XimWake
        // has woken it.
        if (DesktopPlatform.os == DesktopPlatform.Os.LINUX) line("input method") {
            val server = XimWake.server ?: "none"
            "XIM $server, runtime ${System.getProperty("java.vendor")}, woken ${XimWake.wakes} times"
        }

        // File names with anything outside ASCII in them break when the JVM's
        // file-name encoding is not UTF-8.
        if (DesktopPlatform.os == DesktopPlatform.Os.LINUX) line("file names") {
            val encoding = System.getProperty("sun.jnu.encoding").orEmpty()
            // Compared case-insensitively, so "utf-8" also passes.
            if (encoding.equals("UTF-8", ignoreCase = true)) {
                "UTF-8"
            } else {
                "$encoding (not UTF-8: names outside ASCII break; LANG=${System.getenv("LANG")})"
            }
        }

        // The modules the runtime loaded, read off the booted layer rather than
        // restated.
        line("modules") {
            // Sorted so that two reports can be compared line by line.
            ModuleLayer.boot().modules().map { it.name }.sorted().joinToString(",")
        }

        // Where the data lives, or needs to.
        line("data folder") { DesktopPlatform.dataDir.absolutePath }
        line("client id") {
            if ("YOUR_CLIENT_ID".isBlank()) "MISSING" else "present (5 chars)"
        }

        // Whether analytics is in this build at all (GalraTixEdition).
        line("analytics") { GalraTixEdition.line }

        // The native libraries: found, then actually loaded.
        for (piece in listOf("BradaniaCore", "pdfium")) {
            line(piece) { NativeLibraries.locate(piece)?.path ?: "not found" }
        }
        // These load the libraries rather than only finding them, so a library that is found but
        // fails to load shows up here.
        line("BradaniaCore loads") { BradaniaCore.ensureLoaded(); "ok" }
        line("pdfium loads") { NativeLibraries.load("pdfium"); "ok" }

        // sqlite-jdbc, the store the library lives in. Point it at the shipped
        // native build, then say which copy it loaded.
        line("sqlite loads") {
            // Must run before initialize(), which reads the lib path and name properties to pick
            // the native copy.
            NativeLibraries.useShippedSqlite()
            if (SQLiteJDBCLoader.initialize()) {
                val path = System.getProperty("org.sqlite.lib.path")
                // A null path property means the driver used its bundled native library instead of
                // the shipped one.
                val shipped = path?.let {
                    File(it, System.getProperty("org.sqlite.lib.name"))
                }
                if (shipped != null) "ok (pointed at ${shipped.path})"
                else "ok (the driver's own copy)"
            } else {
                "not loaded"
            }
        }

        // Smart App Control, on Windows only.
        if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) {
            line("smart app control") {
                // A null state is reported as "not on this Windows".
                SmartAppControl.state()?.line
                    ?: "not on this Windows"
            }
        }

        // Load the model and embed a string rather than reporting on a flag.
        line("embedding model") {
            // One thread and a 1000 ms timeout keep the check small. A null result means the
            // embedder could not be created, not that embedding failed.
            val embedder = OnnxEmbedder.create(threads = 1, idleMillis = 1000L)
            if (embedder == null) {
                // Say whether the model or the native runtime is the missing part.
                val model = EmbeddingModel.locate()?.dir ?: "not found"
                val runtime = OnnxNatives.directory() ?: "not found"
                "not available (model $model, runtime $runtime)"
            } else {
                try {
                    // single() throws unless exactly one vector comes back for the one input, and
                    // line() reports that throw as FAILED.
                    val vector = embedder.embed(listOf("self-check")).single()
                    "ok (${vector.size} dims, |v|=${
                        String.format("%.3f", sqrt(vector.sumOf { (it * it).toDouble() }))
                    }, loaded in ${embedder.lastLoadMillis} ms)"
                } finally {
                    // Closed in finally so the native session is released even when embed throws.
                    embedder.close()
                }
            }
        }

        // The store that keeps the OAuth tokens. Prove it round-trips, and report
        // the part of the sealed text before the first ':'.
        line("secure store") {
            val sealed = SecureStore.encrypt("self-check")
            val opened = SecureStore.decrypt(sealed)
            // Only the prefix before the first ':' is shown, so the sealed text itself never
            // reaches the report.
            if (opened == "self-check") "ok (${sealed.substringBefore(':')})" else "round trip mismatch"
        }

        // Prove a preferences commit reaches disk, in a scratch folder that is
        // removed again.
        line("prefs write") {
            val dir = File(DesktopPlatform.dataDir, "self-check").also { it.mkdirs() }
            // commit() rather than apply() because only commit returns whether the write reached
            // disk.
            val ok = Context(dir).getSharedPreferences("check", 0)
                .edit().putString("k", "v").commit()
            // Deleted before the result is read, so no scratch folder is left behind whether or
            // not the commit succeeded.
            dir.deleteRecursively()
            if (ok) "ok" else "commit returned false"
        }

        // The key must not show in the sealed text, and the text must reopen.
        line("sealed prefs") {
            val plain = """{"k":{"t":"s","v":"v"}}"""
            val token = SealedPreferences.seal(plain)
            when {
                "\"k\"" in token -> "written in the clear"
                SealedPreferences.open(token) == null -> "does not reopen"
                else -> "ok"
            }
        }

        // The handwriting probe is suspending and the rest of the report is not.
        // It is bounded by a timeout, and a throw becomes a line instead of
        // ending the report.
        out += runCatching {
            // The probe is bounded by the timeout only at its suspension points. Blocking work
            // inside it that never suspends runs past the 90 s limit.
            runBlocking {
                // A null here means the timeout ran out, and the elvis operator below turns that
                // into a single handwriting record.
                withTimeoutOrNull(HANDWRITING_TIMEOUT_MILLIS) {
                    HandwritingProbe.lines(DesktopHandwriting.engine)
                }
            } ?: listOf("handwriting" to "FAILED: no answer within 90 s")
        }.getOrElse {
            // The same FAILED form as line(), so a thrown probe reads like any other failed check.
            listOf("handwriting" to "FAILED ${it::class.qualifiedName}: ${it.message?.take(160)}")
        }

        // Network.
        val client = OkHttpClient()
        line("api ${MendeleyConfig.API_BASE}") {
            // Any HTTP status counts as reachable. Only a connection or TLS failure throws and
            // becomes FAILED.
            client.newCall(Request.Builder().url("${MendeleyConfig.API_BASE}/").build())
                .execute().use { "HTTP ${it.code}" }
        }
        // POST an invalid code the way the OAuth exchange does; the error code in
        // the answer shows the token proxy was reached.
        line("token proxy (bad code)") {
            val body = FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", "self-check-invalid")
                .add("redirect_uri", "http://localhost:8765/oauth/callback")
                .build()
            client.newCall(
                Request.Builder()
                    .url(MendeleyConfig.TOKEN_URL)
                    .header("X-Bradania-Client", MendeleyConfig.CLIENT_HEADER)
                    .header("User-Agent", "Bradania-Android/0.1")
                    .post(body)
                    .build(),
            ).execute().use {
                // The body is read inside use, because the response is closed when use returns.
                // A bad code must be refused; an accepted one means the proxy is not checking codes.
                check(!it.isSuccessful) { "bad code accepted, HTTP ${it.code}" }
                val envelope = it.body.string()
                // Takes the first "error" or "code" string value made of lowercase letters and
                // underscores. For {"error":"invalid_grant"} it gives HTTP 400 invalid_grant.
                val error = Regex("\"(?:error|code)\"\\s*:\\s*\"([a-z_]+)\"")
                    .find(envelope)?.groupValues?.get(1)
                "HTTP ${it.code} ${error ?: ""}".trim()
            }
        }
        line("https vendor.example") {
            client.newCall(Request.Builder().url("https://vendor.example/").build())
                .execute().use { "HTTP ${it.code}" }
        }

        // Records come in the order the checks ran. The Linux and Windows checks add lines only on
        // their own OS.
        return out
    }
}
