package com.bradania.desktop.ui

import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.mendeley.webdav.ServerKind
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.zotero.webdav.WebDavError

/**
 * Plain words for a [WebDavError]. When the [ServerUrl] that was checked is known, the words name
 * its host, folder or address; without it they fall back to the generic wording.
 */
object WebDavWords {

    /** The words for one error. */
    fun of(e: WebDavError, server: ServerUrl?): String = when (e) {
        // Host, folder and address are only named when the server is known.
        is WebDavError.Unreachable -> server?.let { Strings.get("webdav.error.unreachable", host(it)) }
            ?: Strings.get("webdav.error.other")
        is WebDavError.Auth -> Strings.get(authKey(server?.kind, appToken = e.appToken))
        is WebDavError.Forbidden -> server?.let { Strings.get("webdav.error.forbidden", folder(it)) }
            ?: Strings.get("webdav.error.other")
        is WebDavError.NotDav -> server?.let { Strings.get("webdav.error.notDav", address(it)) }
            ?: Strings.get("webdav.error.other")
        is WebDavError.DirMissing -> Strings.get("webdav.error.dirMissing")
        is WebDavError.ParentMissing -> Strings.get("webdav.error.parentMissing")
        // A refused cleartext connection has its own wording.
        is WebDavError.Tls -> Strings.get(
            if (e.kind == WebDavError.Tls.Kind.CLEARTEXT) "webdav.httpRefused" else "webdav.error.tls",
        )
        is WebDavError.InsufficientStorage -> Strings.get("webdav.error.insufficientStorage")
        is WebDavError.TooLarge -> Strings.get("webdav.error.tooLarge")
        is WebDavError.RateLimited -> Strings.get("webdav.error.rateLimited")
        is WebDavError.NotFound -> Strings.get("webdav.error.notOnServer")
        is WebDavError.InvalidZip, is WebDavError.FileNotInZip -> Strings.get("webdav.error.invalidZip")
        is WebDavError.HashMismatch -> Strings.get("webdav.error.hashMismatch")
        is WebDavError.BadResponse -> Strings.get("webdav.error.badResponse", e.code.toString())
    }

    /** The words for a server check: its error if it has one, otherwise its outcome. */
    fun of(check: ServerCheck.Result, server: ServerUrl?): String {
        // An error always wins over the outcome, so a failed check never reports a finished
        // outcome.
        check.error?.let { return of(it, server) }
        // Only the two outcomes that contradict the server's answers have their own wording; any
        // other outcome without an error falls back to the generic wording.
        val key = when (check.outcome) {
            ServerCheck.Outcome.NONEXISTENT_EXISTS -> "webdav.check.nonexistentExists"
            ServerCheck.Outcome.MISSING_AFTER_UPLOAD -> "webdav.check.missingAfterUpload"
            else -> "webdav.error.other"
        }
        // The key is always one of the three above, so the lookup never takes arguments.
        return Strings.get(key)
    }

    /** Words for a WebDAV-related throwable, or `null` when it is none of the known kinds. */
    fun of(error: Throwable, server: ServerUrl?): String? = when (error) {
        is WebDavError -> of(error, server)
        is WebDavNotVerified -> of(error.check, server)
        is WebDavNotConfigured -> Strings.get("webdav.error.notConfigured")
        else -> null
    }

    /** Which sign-in failure this is. [appToken] comes from [WebDavError.Auth]. */
    internal fun authKey(kind: ServerKind?, appToken: Boolean = false): String = when {
        // The app-token flag is checked before the server kind, so it decides the wording even
        // when the kind is known.
        appToken -> "webdav.error.auth.opencloud"
        // A null kind matches none of these branches and gets the generic sign-in wording.
        kind == ServerKind.NEXTCLOUD -> "webdav.error.auth.nextcloud"
        kind == ServerKind.JIANGUOYUN -> "webdav.error.auth.jianguoyun"
        kind == ServerKind.INFINICLOUD -> "webdav.error.auth.infinicloud"
        else -> "webdav.error.auth"
    }

    /** The host of [ServerUrl.base], bracketed when it contains a colon (a raw IPv6 address). */
    private fun host(server: ServerUrl): String {
        // A raw IPv6 host would otherwise run into the surrounding text, so it is bracketed as in
        // a URL, for example "::1" becomes "[::1]".
        val host = server.base.host
        return if (':' in host) "[$host]" else host
    }

    /** The zotero root's path, with a leading slash. */
    private fun folder(server: ServerUrl): String =
        server.zoteroRoot.pathSegments.let { segs -> segs.joinToString(separator = "/", prefix = "/") }

    /** The full address: scheme plus [ServerUrl.url]. */
    private fun address(server: ServerUrl): String = "${server.scheme.wire}://${server.url}"
}
