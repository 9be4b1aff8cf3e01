package com.bradania.desktop.ui

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.webdav.Multistatus
import com.bradania.mendeley.webdav.ServerKind
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.mendeley.webdav.WebDavProblem
import okhttp3.HttpUrl

/** The words a known [WebDavProblem] wears on screen. */
object WebDavWords {
    /**
     * [folder] is the folder being asked for; when it is null, the server's
     * configured [ServerUrl.base] is named instead.
     */
    fun of(
        failure: WebDavProblem.Failure,
        server: ServerUrl,
        folder: HttpUrl? = null,
    ): String =
        when (failure.problem) {
            WebDavProblem.UNREACHABLE -> Strings.get("webdav.error.unreachable", host(server))
            WebDavProblem.TLS -> Strings.get("webdav.error.tls")
            // This shares its text with the cleartext rejection of a typed address, so both
            // refusals read the same.
            WebDavProblem.CLEARTEXT -> Strings.get("webdav.httpRefused")
            // An app-token failure wins over the server kind, so a known server with an app token
            // still gets the token message.
            WebDavProblem.AUTH -> Strings.get(authKey(server.kind, failure.appToken))
            // The path is percent-decoded so the user sees the folder name rather than its escaped
            // form.
            WebDavProblem.FORBIDDEN ->
                Strings.get(
                    "webdav.error.forbidden",
                    Multistatus.percentDecode((folder ?: server.base).encodedPath),
                )
            WebDavProblem.NOT_FOUND -> Strings.get("webdav.error.notFound")
            WebDavProblem.NOT_DAV -> Strings.get("webdav.error.notDav", address(server))
            WebDavProblem.RATE_LIMITED -> Strings.get("webdav.error.rateLimited")
            // With no status on the failure, the message names 500.
            WebDavProblem.SERVER -> Strings.get("webdav.error.server", failure.status ?: 500)
            WebDavProblem.TOO_MANY -> Strings.get("webdav.tooMany")
            WebDavProblem.GONE -> Strings.get("webdav.error.gone")
            WebDavProblem.TOO_LARGE -> Strings.get("webdav.error.tooLarge")
            WebDavProblem.NOT_PDF -> Strings.get("webdav.error.format")
            WebDavProblem.OTHER -> Strings.get("webdav.error.other")
        }

    /**
     * The string key for an authentication failure: an app token or a known
     * server kind gets its own key, anything else the generic one.
     */
    internal fun authKey(
        kind: ServerKind,
        appToken: Boolean = false,
    ): String =
        when {
            appToken -> "webdav.error.auth.opencloud"
            kind == ServerKind.JIANGUOYUN -> "webdav.error.auth.jianguoyun"
            kind == ServerKind.NEXTCLOUD -> "webdav.error.auth.nextcloud"
            kind == ServerKind.INFINICLOUD -> "webdav.error.auth.infinicloud"
            else -> "webdav.error.auth"
        }

    /** The rejection of a configured [ServerUrl.Parse]; "" when it was accepted. */
    fun of(parse: ServerUrl.Parse): String =
        when (parse) {
            is ServerUrl.Parse.Ok -> ""
            ServerUrl.Parse.Invalid -> Strings.get("webdav.invalidUrl")
            ServerUrl.Parse.CleartextRefused -> Strings.get("webdav.httpRefused")
            ServerUrl.Parse.Empty -> Strings.get("webdav.url.empty")
        }

    // IPv6 hosts are shown in brackets
    private fun host(server: ServerUrl): String {
        val it = server.base.host
        return if (':' in it) "[$it]" else it
    }

    /**
     * The scheme is written out again so the message shows the full address that was tried, not
     * just the host.
     */
    private fun address(server: ServerUrl): String = "${server.scheme.wire}://${server.url}"
}
