package com.bradania.mendeley.ai

import java.net.URI

/**
 * The user's endpoint, fully described: everything needed to send a request and to name it.
 *
 * @param dialect The response structure and headers. See [OwnKeyProvider.Dialect].
 * @param baseUrl Root exactly as typed.
 * @param model The model identifier, free text.
 * @param key Never printed by [toString]. Null for servers that do not authenticate.
 * @param providerName The product headline, already localized by the host.
 */
data class OwnKeyEndpoint(
  val dialect: OwnKeyProvider.Dialect,
  val baseUrl: String,
  val model: String,
  val key: String?,
  val providerName: String,
) {
  /** The lowercased host of [baseUrl], with its port when one is given; empty when unparseable. */
  val host: String get() = hostOf(baseUrl)

  /**
   * Two endpoints on the same host and port share this id whatever their model or key.
   */
  val localityId: String get() = "user_key:$host"

  /** The product and which of its models, joined by [SEPARATOR]. */
  val displayName: String get() = "$providerName$SEPARATOR$model"

  /** The host and model under [STAMP_PREFIX]. */
  val stampID: String get() = "$STAMP_PREFIX$host/$model"

  /**
   * Prints only whether a key exists, never its value, so endpoints can be logged.
   */
  override fun toString(): String =
    "OwnKeyEndpoint($dialect, $baseUrl, $model, key=${if (key == null) "none" else "<key>"})"

  companion object {
    const val SEPARATOR = " · "

    /** The identifier envelope of [stampID]. */
    const val STAMP_PREFIX = "ownkey:"

    /** Empty when the URL is unparseable or has no host. */
    fun hostOf(url: String): String {
      // Malformed URLs are swallowed, and a URL without a scheme such as "example.com" parses with
      // no host, so both give "".
      val uri = runCatching { URI(url) }.getOrNull() ?: return ""
      val host = uri.host?.lowercase() ?: return ""
      return if (uri.port >= 0) "$host:${uri.port}" else host
    }
  }
}
