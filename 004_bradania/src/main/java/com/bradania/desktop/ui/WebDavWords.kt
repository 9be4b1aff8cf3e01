/*
 * Maps WebDAV failures to localized sentences through `Strings` keys. The `Throwable` overload
 * sends `WebDavError` and `WebDavNotVerified` (through its check) to the other overloads, and
 * handles `WebDavNotConfigured` itself. The check overload lets an attached error override the
 * outcome. Messages that name a host, folder or address fall back to the generic key when the
 * server is null.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.ServerKind
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.zotero.webdav.WebDavError

/** The sentence a failed WebDAV contact is spoken as. */
object WebDavWords {
    fun of(error: WebDavError, server: ServerUrl?): String = when (error) {
        is WebDavError.Unreachable ->
            server?.let { Strings.get("webdav.error.unreachable", host(it)) } ?: Strings.get("webdav.error.other")
        is WebDavError.Auth -> Strings.get(authKey(server?.kind))
        is WebDavError.Forbidden ->
            server?.let { Strings.get("webdav.error.forbidden", folder(it)) } ?: Strings.get("webdav.error.other")
        is WebDavError.NotDav ->
            server?.let { Strings.get("webdav.error.notDav", address(it)) } ?: Strings.get("webdav.error.other")
        is WebDavError.DirMissing -> Strings.get("webdav.error.dirMissing")
        is WebDavError.ParentMissing -> Strings.get("webdav.error.parentMissing")
        is WebDavError.Tls ->
            Strings.get(if (error.kind == WebDavError.Tls.Kind.CLEARTEXT) "webdav.httpRefused" else "webdav.error.tls")
        is WebDavError.InsufficientStorage -> Strings.get("webdav.error.insufficientStorage")
        is WebDavError.TooLarge -> Strings.get("webdav.error.tooLarge")
        is WebDavError.RateLimited -> Strings.get("webdav.error.rateLimited")
        is WebDavError.NotFound -> Strings.get("webdav.error.notOnServer")
        is WebDavError.InvalidZip, is WebDavError.FileNotInZip -> Strings.get("webdav.error.invalidZip")
        is WebDavError.HashMismatch -> Strings.get("webdav.error.hashMismatch")
        is WebDavError.BadResponse -> Strings.get("webdav.error.badResponse", error.code.toString())
    }

    fun of(check: ServerCheck.Result, server: ServerUrl?): String {
        // An attached error wins, so a result carrying both an error and an outcome is spoken as
        // the error.
        check.error?.let { return of(it, server) }
        // Only these two outcomes have their own sentences; any other outcome without an error
        // gets the generic message.
        return when (check.outcome) {
            ServerCheck.Outcome.NONEXISTENT_EXISTS -> Strings.get("webdav.check.nonexistentExists")
            ServerCheck.Outcome.MISSING_AFTER_UPLOAD -> Strings.get("webdav.check.missingAfterUpload")
            else -> Strings.get("webdav.error.other")
        }
    }

    /**
     * Null marks a throwable outside the three WebDAV types, for which no sentence exists.
     */
    fun of(error: Throwable, server: ServerUrl?): String? = when (error) {
        is WebDavError -> of(error, server)
        is WebDavNotVerified -> of(error.check, server)
        is WebDavNotConfigured -> Strings.get("webdav.error.notConfigured")
        else -> null
    }

    /**
     * Chooses the authentication message key by server kind; a null kind or any unlisted kind gets
     * the plain auth key.
     */
    internal fun authKey(kind: ServerKind?): String = when (kind) {
        ServerKind.JIANGUOYUN -> "webdav.error.auth.jianguoyun"
        ServerKind.NEXTCLOUD -> "webdav.error.auth.nextcloud"
        ServerKind.INFINICLOUD -> "webdav.error.auth.infinicloud"
        else -> "webdav.error.auth"
    }

    /** An IPv6 host is shown inside brackets. */
    private fun host(server: ServerUrl): String {
        val h = server.base.host()
        // Example: host `::1` contains a colon and becomes `[::1]`, while `dav.local` is returned
        // unchanged.
        return if (':' in h) "[$h]" else h
    }

    /**
     * Example: segments `a` and `b` give `/a/b`; with no segments the prefix alone yields `/`.
     */
    private fun folder(server: ServerUrl): String = server.zoteroRoot.pathSegments.joinToString("/", prefix = "/")

    /**
     * Joins the scheme's `wire` form and `server.url` with `://`.
     */
    private fun address(server: ServerUrl): String = "${server.scheme.wire}://${server.url}"
}
