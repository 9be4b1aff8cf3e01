/*
 * Collects an ordered list of key/value lines describing the running install: build, JVM and OS,
 * native libraries, local storage round trips, network endpoints, sign-in callback registration,
 * and the handwriting and OCR engines. Single-line probes go through a local check helper that
 * turns any throwable into a FAILED line, so one broken probe never stops the report. The
 * handwriting and OCR probes return several lines each, so they are wrapped separately and
 * appended as lists. One OkHttpClient is shared by the three network probes.
 */
package com.bradania.desktop.diagnostics

import android.content.Context
import com.bradania.desktop.auth.OAuthCallbackRelay
import com.bradania.desktop.observability.GalraTixEdition
import com.bradania.desktop.ocr.DesktopOcr
import com.bradania.desktop.ocr.OcrProbe
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.NativeLibraries
import com.bradania.desktop.platform.SealedPreferences
import com.bradania.desktop.platform.XimWake
import com.bradania.desktop.similar.EmbeddingModel
import com.bradania.desktop.similar.OnnxEmbedder
import com.bradania.desktop.similar.OnnxNatives
import com.bradania.desktop.ui.DesktopAppUpdate
import com.bradania.mendeley.BuildConfig
import com.bradania.zotero.billing.DesktopEntitlementClient
import com.bradania.zotero.zotero.SecureStore
import com.bradania.zotero.zotero.ZoteroConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A reading of this install's moving parts, sized to paste into a bug report.
 * Each line is one probe; a probe that throws is reported as FAILED instead.
 */
internal object SelfCheck {
    /**
     * Lines keep insertion order; the two Linux-only probes add no line at all on other systems.
     */
    fun run(): List<Pair<String, String>> {
        val lines = mutableListOf<Pair<String, String>>()

        // runCatching catches every Throwable; for example an IOException with message "Connection
        // refused" becomes "FAILED java.io.IOException: Connection refused", and a null message
        // prints as "null".
        fun check(key: String, block: () -> String) =
            lines.add(key to runCatching(block).getOrElse {
                "FAILED ${it::class.qualifiedName}: ${it.message?.take(160)}"
            })

        // The version text is a fixed literal; only the debug suffix depends on the build.
        check("version") {
            "2.5.9${if (BuildConfig.DEBUG) " (debug)" else ""}"
        }
        check("java") { "${System.getProperty("java.version")} ${System.getProperty("java.home")}" }
        check("os") {
            "${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
                System.getProperty("os.arch")
        }
        // A null XimWake.server is reported as "none" rather than failing the probe.
        if (DesktopPlatform.os == DesktopPlatform.Os.LINUX) check("input method") {
            "XIM ${XimWake.server ?: "none"}, " +
                "runtime ${System.getProperty("java.vendor")}, " +
                "woken ${XimWake.wakes} times"
        }
        if (DesktopPlatform.os == DesktopPlatform.Os.LINUX) check("file names") {
            // The JVM's charset for file names; anything but UTF-8 breaks names
            // outside ASCII, so the report shows LANG alongside it.
            val enc = System.getProperty("sun.jnu.encoding").orEmpty()
            // The comparison ignores case, so "utf-8" also passes; a missing property becomes an
            // empty name and is reported as not UTF-8.
            if (enc.equals("UTF-8", true)) "UTF-8" else
                "$enc (not UTF-8: names outside ASCII break; LANG=${System.getenv("LANG")})"
        }
        // Only modules of the boot layer are listed, sorted by name and joined with commas.
        check("modules") { ModuleLayer.boot().modules().map { it.name }.sorted().joinToString(",") }
        check("data folder") { DesktopPlatform.dataDir.absolutePath }
        check("analytics") { GalraTixEdition.line }
        // A null from locate is shown as "not found" instead of a FAILED line.
        check("BradaniaCore") { NativeLibraries.locate("BradaniaCore")?.path ?: "not found" }
        check("pdfium") { NativeLibraries.locate("pdfium")?.path ?: "not found" }
        check("embedding model") {
            // A real inference, not a file-existence test.
            val embedder = OnnxEmbedder.create(threads = 1, idleMillis = 1000L)
            // A null embedder means the model or runtime could not be loaded, so the report shows
            // where each was looked for.
            if (embedder == null) {
                val model = EmbeddingModel.locate()
                "not available (model ${model?.dir ?: "not found"}, " +
                    "runtime ${OnnxNatives.directory() ?: "not found"})"
            } else {
                try {
                    // single() throws unless exactly one vector comes back, which check then
                    // reports as FAILED.
                    val vector = embedder.embed(listOf("self-check")).single()
                    // Euclidean length of the vector; for example [0.6, 0.8] gives sqrt(0.36 +
                    // 0.64) = 1.000.
                    val norm = kotlin.math.sqrt(vector.sumOf { (it * it).toDouble() })
                    "ok (${vector.size} dims, |v|=${"%.3f".format(norm)}, " +
                        "loaded in ${embedder.lastLoadMillis} ms)"
                } finally {
                    // Closed in finally so the embedder is released even when embed throws.
                    embedder.close()
                }
            }
        }
        check("secure store") {
            // The line reports the token text before its first colon; with no colon,
            // substringBefore returns the whole token.
            val token = SecureStore.encrypt("self-check")
            if (SecureStore.decrypt(token) == "self-check")
                "ok (${token.substringBefore(':')})" else "round trip mismatch"
        }
        check("prefs write") {
            // commit(), not apply(), so a write that fails is reported.
            val dir = File(DesktopPlatform.dataDir, "self-check").apply { mkdirs() }
            val prefs = Context(dir).getSharedPreferences("check", 0)
            // The write goes to a throwaway folder under the data folder, separate from real
            // preferences.
            val wrote = prefs.edit().putString("k", "v").commit()
            // Removed before the verdict, so a successful check leaves no folder behind.
            dir.deleteRecursively()
            if (wrote) "ok" else "commit returned false"
        }
        check("sealed prefs") {
            val sealed = SealedPreferences
                .seal("""{"k":{"t":"s","v":"v"}}""")
            // The plaintext check runs first: if the key with its quotes appears in the sealed
            // text, reopening is not tested.
            when {
                sealed.contains("\"k\"") -> "written in the clear"
                SealedPreferences.open(sealed) == null -> "does not reopen"
                else -> "ok"
            }
        }
        // Bounded, so a hung recognizer still leaves the rest of the report.
        val probe = runCatching {
            // runBlocking bridges the suspending timeout into this blocking method; a timeout
            // yields null, which becomes one FAILED line reading 90_000 / 1_000 = 90 s.
            runBlocking {
                kotlinx.coroutines.withTimeoutOrNull(HANDWRITING_TIMEOUT_MILLIS) {
                    com.bradania.desktop.handwriting.HandwritingProbe.lines(
                        com.bradania.desktop.handwriting.DesktopHandwriting.engine
                    )
                }
            } ?: listOf("handwriting" to "FAILED: no answer within ${HANDWRITING_TIMEOUT_MILLIS / 1_000} s")
        }.getOrElse {
            // Same FAILED format as check, keyed "handwriting".
            listOf("handwriting" to "FAILED ${it::class.qualifiedName}: ${it.message?.take(160)}")
        }
        lines += probe

        // One client is reused by the API, sign-in proxy and website probes below.
        val http = OkHttpClient()
        check("api ${ZoteroConfig.API_BASE}") {
            val request = Request.Builder().url("${ZoteroConfig.API_BASE}/")
                .header("Zotero-API-Version", "3").build()
            // Any HTTP status counts as a reading; only transport errors produce FAILED.
            http.newCall(request).execute().use { "HTTP ${it.code}" }
        }
        check("sign-in proxy (request token)") {
            // Judged by the token pair or the proxy's own named code, never by
            // the status code alone: a firewall page can also answer 2xx.
            val request = Request.Builder().url(ZoteroConfig.OAUTH_REQUEST_URL)
                .header("X-Bradania-Client", DesktopEntitlementClient.clientHeader)
                .header("User-Agent", DesktopEntitlementClient.userAgent)
                .post(ByteArray(0).toRequestBody())
                .build()
            http.newCall(request).execute().use { response ->
                val body = response.body.string()
                // Collects form-encoded key names at the start or after '&';
                // "oauth_token=a&oauth_token_secret=b" gives [oauth_token, oauth_token_secret].
                val keysPresent = Regex("(?:^|&)([a-z_]+)=").findAll(body)
                    .map { it.groupValues[1] }.toList()
                // Picks up a lowercase "code" value from a JSON error body, used when the token
                // pair is missing.
                val named = Regex("\"code\"\\s*:\\s*\"([a-z_]+)\"")
                    .find(body)?.groupValues?.get(1)
                // Acceptance needs status 200 and both token keys; otherwise the named code is
                // shown, or "refused" when none is found.
                val verdict = if (response.code == 200 &&
                    keysPresent.contains("oauth_token") && keysPresent.contains("oauth_token_secret")
                ) "accepted (callback confirmed: ${body.contains("oauth_callback_confirmed=true")})"
                else named ?: "refused"
                "HTTP ${response.code} $verdict"
            }
        }
        check("sign-in callback (${OAuthCallbackRelay.SCHEME}://)") {
            // A registration can still point at a program that no longer exists.
            when (DesktopPlatform.os) {
                DesktopPlatform.Os.WINDOWS -> {
                    val target = OAuthCallbackRelay.schemeTarget()
                    when {
                        target == null -> "not registered yet (the installed app registers it when sign-in starts)"
                        // Registered but pointing at a path that is not a regular file is reported
                        // as a broken registration.
                        java.io.File(target).isFile -> "registered -> $target"
                        else -> "registered, but the program is gone: $target (sign in once from the installed app to repair)"
                    }
                }
                DesktopPlatform.Os.MACOS ->
                    // The scheme lives in the app bundle (CFBundleURLTypes), so a
                    // Gradle run cannot receive it.
                    "declared by the app bundle (CFBundleURLTypes); a Gradle run cannot receive it"
                // A null handler from linuxSchemeHandler means nothing is registered for the
                // scheme.
                DesktopPlatform.Os.LINUX ->
                    OAuthCallbackRelay.linuxSchemeHandler()?.let { "registered -> $it (xdg-mime)" }
                        ?: "not registered yet (the installed app registers it when sign-in starts; the .deb at install)"
            }
        }
        check("loopback listener") {
            // Succeeds if a listener can be opened; use closes it right away, so it stays open
            // only for this check.
            OAuthCallbackRelay.listen { true }.use { "ok" }
        }
        // This line is a fixed text, not a probe.
        check("entitlement server") { "on" }
        check("update gate platform") { BuildConfig.CLIENT_PLATFORM }
        check("https bradania.com") {
            http.newCall(Request.Builder().url("https://bradania.com/").build())
                .execute().use { "HTTP ${it.code}" }
        }
        // Last, so that if this cannot complete the report still contains
        // every line above it.
        lines += runCatching {
            // Any failure here collapses all OCR output into one "ocr" line.
            OcrProbe.lines(
                DesktopOcr.engine,
                DesktopOcr.wantedLanguages(),
            )
        }.getOrElse {
            listOf("ocr" to "FAILED ${it::class.qualifiedName}: ${it.message?.take(160)}")
        }
        // Every probe has added its line or lines by this point, FAILED ones included.
        return lines
    }

    /** Upper bound for the handwriting probe. */
    private const val HANDWRITING_TIMEOUT_MILLIS = 90_000L
}
