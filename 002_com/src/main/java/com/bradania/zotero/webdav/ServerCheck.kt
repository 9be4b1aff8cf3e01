package com.bradania.zotero.webdav

import com.bradania.mendeley.webdav.WebDavClient
import com.bradania.mendeley.webdav.WebDavError as ClientError

/** Result of the server check. Keeps "directory not created yet" apart from configuration problems. */
class ServerCheck(private val client: WebDavClient) {

    enum class Outcome(val wire: String) {
        /** WebDAV works, the test file was uploaded, read back and deleted. */
        OK("ok"),
        /** The parent directory exists but the Zotero directory does not; it can be created. */
        DIR_MISSING("dir_missing"),
        AUTH("auth"),
        FORBIDDEN("forbidden"),
        NOT_DAV("not_dav"),
        PARENT_MISSING("parent_missing"),
        TLS("tls"),
        UNREACHABLE("unreachable"),
        NONEXISTENT_EXISTS("nonexistent_exists"),
        MISSING_AFTER_UPLOAD("missing_after_upload"),
        INSUFFICIENT_STORAGE("insufficient_storage"),
        OTHER("other");

        /** True for outcomes that count as a verified server. */
        val verified: Boolean get() = this == OK || this == MISSING_AFTER_UPLOAD
    }

    class Result(val outcome: Outcome, val error: WebDavError? = null) {
        override fun toString() = "ServerCheck.Result(${outcome.wire}${error?.let { ", ${it.message}" } ?: ""})"
    }

    private enum class Step { OPTIONS, PROPFIND, PARENT, FILES, MKCOL }

    /** Runs the ordered check: OPTIONS on the Zotero directory · PROPFIND the Zotero directory ·
        PROPFIND the base directory if it is missing · GET a nonexistent file · PUT a test file ·
        GET the test file · DELETE the test file. */
    suspend fun run(): Result {
        val server = client.server
        // Each phase advances step before its calls, so a thrown WebDavError is classified by the
        // phase that raised it.
        var step = Step.OPTIONS
        return try {
            val options = client.options(server.zoteroRoot)
            if (options.headers["DAV"] == null) return Result(Outcome.NOT_DAV, WebDavError.NotDav())

            step = Step.PROPFIND
            val dir = client.propfind(server.zoteroRoot, depth = 0)
            if (dir.code == 404) {
                step = Step.PARENT
                val parent = client.propfind(server.base, depth = 0)
                // A 207 on the base directory means only the Zotero directory is absent; any other
                // code is reported as PARENT_MISSING.
                return if (parent.code == 207) Result(Outcome.DIR_MISSING, WebDavError.DirMissing(canCreate = true))
                       else Result(Outcome.PARENT_MISSING, WebDavError.ParentMissing())
            }

            // Directory exists — verify files: a nonexistent file must not answer 2xx, upload must read back.
            step = Step.FILES
            // 2xx codes are listed among expected answers so they return instead of throwing,
            // letting the check below report NONEXISTENT_EXISTS.
            val nonexistent = client.getText(server.zoteroFile("nonexistent.prop"),
                    NONEXISTENT_ANSWERS, redirects = false)
            if (nonexistent.code in 200..299) return Result(Outcome.NONEXISTENT_EXISTS)

            val test = server.zoteroFile("zotero-test-file.prop")
            // One space is uploaded because the body only needs to exist for the readback.
            client.putBytes(test, " ".toByteArray(Charsets.UTF_8), "text/plain;charset=UTF-8", redirects = false)
            val readback = client.getText(test, TEST_FILE_ANSWERS, redirects = false)
            // Returning here skips DELETE, so the test file stays on the server.
            if (readback.code != 200) return Result(Outcome.MISSING_AFTER_UPLOAD)
            client.delete(test, redirects = false)
            Result(Outcome.OK)
        } catch (thrown: ClientError) {
            WebDavError.of(thrown).let { Result(outcomeOf(it, step), it) }
        }
    }

    /** MKCOL the Zotero directory, then re-check. */
    suspend fun createDirectory(): Result {
        try {
            client.mkcol(client.server.zoteroRoot)
        } catch (thrown: ClientError) {
            val e = WebDavError.of(thrown)
            val outcome = outcomeOf(e, Step.MKCOL)
            // A MKCOL 409 is replaced by a fresh ParentMissing error so callers see the same error
            // as the PROPFIND path.
            return Result(outcome, if (outcome == Outcome.PARENT_MISSING) WebDavError.ParentMissing() else e)
        }
        // After a successful MKCOL the full check runs again, so the result reflects the new
        // directory.
        return run()
    }

    private fun outcomeOf(e: WebDavError, step: Step): Outcome = when (e) {
        is WebDavError.Unreachable -> Outcome.UNREACHABLE
        is WebDavError.Tls -> Outcome.TLS
        is WebDavError.Auth -> Outcome.AUTH
        is WebDavError.Forbidden -> Outcome.FORBIDDEN
        is WebDavError.NotDav -> Outcome.NOT_DAV
        is WebDavError.InsufficientStorage -> Outcome.INSUFFICIENT_STORAGE
        is WebDavError.BadResponse -> when {
            // Enum order makes OPTIONS, PROPFIND and PARENT compare below FILES, so 405 or 501
            // maps to NOT_DAV only before file checks begin.
            step <= Step.PARENT && e.code in NOT_DAV_CODES -> Outcome.NOT_DAV
            step == Step.MKCOL && e.code == 409 -> Outcome.PARENT_MISSING
            else -> Outcome.OTHER
        }
        else -> Outcome.OTHER
    }

    private companion object {
        val NONEXISTENT_ANSWERS = (200..299).toSet() + setOf(300, 401, 404)
        val TEST_FILE_ANSWERS = setOf(200, 300, 404)
        val NOT_DAV_CODES = setOf(405, 501)
    }
}
