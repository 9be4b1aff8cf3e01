package com.bradania.desktop.ui

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.webdav.Multistatus
import com.bradania.mendeley.webdav.ServerKind
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.mendeley.webdav.WebDavProblem
import okhttp3.HttpUrl

/**
 * What a failed WebDAV call is worth saying.
 *
 * The failure brings its facts ([WebDavProblem], the HTTP status); the sentences a user reads live
 * in the language files and are looked up through [com.bradania.desktop.i18n.Strings].
 */
internal object WebDavWords {
  /**
   * [folder] is the URL the server refused, when it is known; otherwise the server's base address
   * is named.
   */
  fun of(failure: WebDavProblem.Failure, server: ServerUrl, folder: HttpUrl? = null): String = when (failure.problem) {
    // Unreachable names only the host; the path adds nothing when the machine cannot be reached.
    WebDavProblem.UNREACHABLE -> Strings.get("webdav.error.unreachable", host(server))
    WebDavProblem.TLS -> Strings.get("webdav.error.tls")
    WebDavProblem.CLEARTEXT -> Strings.get("webdav.httpRefused")
    WebDavProblem.AUTH -> Strings.get(authKey(server.kind))
    WebDavProblem.FORBIDDEN -> Strings.get(
      "webdav.error.forbidden",
      Multistatus.percentDecode((folder ?: server.base).encodedPath),
    )
    WebDavProblem.NOT_FOUND -> Strings.get("webdav.error.notFound")
    // Not-DAV names the full address with its scheme, since the server answered but not as WebDAV.
    WebDavProblem.NOT_DAV -> Strings.get("webdav.error.notDav", address(server))
    WebDavProblem.RATE_LIMITED -> Strings.get("webdav.error.rateLimited")
    // A server failure with no status recorded is reported as 500, so the message always carries a
    // number.
    WebDavProblem.SERVER -> Strings.get("webdav.error.server", failure.status ?: 500)
    WebDavProblem.TOO_MANY -> Strings.get("webdav.tooMany")
    WebDavProblem.GONE -> Strings.get("webdav.error.gone")
    WebDavProblem.TOO_LARGE -> Strings.get("webdav.error.tooLarge")
    WebDavProblem.NOT_PDF -> Strings.get("webdav.error.format")
    WebDavProblem.OTHER -> Strings.get("webdav.error.other")
  }

  /** The language key for a rejected login: some providers get their own hint, the rest the generic one. */
  internal fun authKey(kind: ServerKind): String = when (kind) {
    // Providers listed here have their own login hint; every other kind falls to the generic key.
    ServerKind.JIANGUOYUN -> "webdav.error.auth.jianguoyun"
    ServerKind.NEXTCLOUD -> "webdav.error.auth.nextcloud"
    ServerKind.INFINICLOUD -> "webdav.error.auth.infinicloud"
    else -> "webdav.error.auth"
  }

  /** Why an address was refused — before there was anything to call a server. */
  fun of(parse: ServerUrl.Parse): String = when (parse) {
    ServerUrl.Parse.Empty -> Strings.get("webdav.url.empty")
    ServerUrl.Parse.CleartextRefused -> Strings.get("webdav.httpRefused")
    ServerUrl.Parse.Invalid -> Strings.get("webdav.invalidUrl")
    is ServerUrl.Parse.Ok -> ""
  }

  /** The server's host, with an IPv6 literal put back in brackets. */
  private fun host(server: ServerUrl): String = server.base.host.let { if (':' in it) "[$it]" else it }

  /**
   * Built from the scheme's wire form and the URL, not from the parsed base.
   */
  private fun address(server: ServerUrl): String = server.scheme.wire + "://" + server.url
}
