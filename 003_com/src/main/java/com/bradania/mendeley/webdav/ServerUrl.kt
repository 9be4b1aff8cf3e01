package com.bradania.mendeley.webdav

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A Zotero-compatible WebDAV server address. A parsed value is always
 * https, or http to a host at a private address.
 */
class ServerUrl private constructor(val scheme: Scheme, val url: String, val base: HttpUrl) {
  enum class Scheme(val wire: String) { HTTPS("https"), HTTP("http") }

  /** `…/zotero/` under [base]. */
  val zoteroRoot: HttpUrl = requireNotNull(base.resolve("zotero/"))

  val kind: ServerKind = serverKind(base)
  val isCleartext get() = scheme == Scheme.HTTP

  /** A file one level under `zotero/` — alone in its segment. */
  fun zoteroFile(name: String): HttpUrl = zoteroRoot.newBuilder().addPathSegment(name).build()

  /**
   * Equality uses scheme and the normalized address only; base is derived from these two and kind
   * is derived from base.
   */
  override fun equals(other: Any?): Boolean =
    other is ServerUrl && other.scheme == scheme && other.url == url

  override fun hashCode(): Int = 31 * scheme.hashCode() + url.hashCode()

  /**
   * Only the scheme and kind are printed, so the host and path stay out of logs.
   */
  override fun toString(): String = "ServerUrl(${scheme.wire}, ${kind.wire})"

  sealed class Parse {
    class Ok(val server: ServerUrl) : Parse()
    data object Empty : Parse()
    data object Invalid : Parse()
    data object CleartextRefused : Parse()
  }

  companion object {
    /** The bare address: no scheme, no `/zotero` ending, no trailing slash. */
    fun normalize(input: String): String =
      input.trim().replace(ZOTERO_CLEANUP, "")

    /** Whichever scheme the user typed, or null for a bare address. */
    fun typedScheme(input: String): Scheme? {
      val v = input.trim()
      return when {
        v.startsWith("https://", ignoreCase = true) -> Scheme.HTTPS
        v.startsWith("http://", ignoreCase = true) -> Scheme.HTTP
        else -> null
      }
    }

    /**
     * Validates [input] into a fetchable server. A scheme typed into [input]
     * wins; [scheme] only applies to a bare address.
     */
    fun parse(scheme: Scheme, input: String): Parse {
      val effective = typedScheme(input) ?: scheme
      val normalized = normalize(input)
      if (normalized.isEmpty()) return Parse.Empty

      // The base always ends in "/" so that resolving "zotero/" appends a segment rather than
      // replacing the last one.
      val dir = if (normalized.endsWith("/")) "" else "/"
      val base = "${effective.wire}://$normalized$dir".toHttpUrlOrNull()
        ?: return Parse.Invalid

      // Credentials in the address are refused, and so is a query or
      // fragment, since later path-segment appends would land after it.
      if (base.username.isNotEmpty() || base.password.isNotEmpty()) return Parse.Invalid
      if (base.query != null || base.fragment != null) return Parse.Invalid

      // Cleartext only at a private address; this is a hard gate, not a warning.
      if (effective == Scheme.HTTP && !isPrivateAddress(base.host)) return Parse.CleartextRefused

      return Parse.Ok(ServerUrl(effective, normalized, base))
    }

    /** True for https, or for any scheme to a private-address host. */
    fun cleartextAllowed(url: HttpUrl): Boolean =
      url.isHttps || isPrivateAddress(url.host)

    fun isPrivateAddress(host: String): Boolean {
      // Brackets, a trailing root dot and case are removed first, so "[::1]" and "LOCALHOST." both
      // match.
      val h = host.trim().removePrefix("[").removeSuffix("]").trimEnd('.').lowercase()
      if (h == "localhost" || h.endsWith(".local")) return true
      ipv4(h)?.let { return isPrivateV4(it) }
      val v6 = ipv6(h) ?: return false
      return when {
        // IPv4-mapped (::ffff:a.b.c.d) is judged by its IPv4 address.
        v6.sliceArray(0..9).all { it == 0.toByte() } &&
          v6[10] == 0xff.toByte() && v6[11] == 0xff.toByte() ->
          isPrivateV4(v6.sliceArray(12..15))
        else -> {
          val loopback = v6.sliceArray(0..14).all { it == 0.toByte() } && v6[15] == 1.toByte()
          // fc00::/7 unique-local: masking with 0xfe accepts both 0xfc and 0xfd as the first byte.
          val uniqueLocal = (v6[0].toInt() and 0xfe) == 0xfc
          // fe80::/10 link-local: first byte 0xfe and the top two bits of the second byte are 10,
          // so fe80 through febf match.
          val linkLocal = (v6[0].toInt() and 0xff) == 0xfe &&
            (v6[1].toInt() and 0xc0) == 0x80
          loopback || uniqueLocal || linkLocal
        }
      }
    }

    /**
     * Sniffs which known provider — or which local server — this host is.
     * The host comparison is case-insensitive, as DNS is.
     */
    fun serverKind(url: HttpUrl): ServerKind {
      val host = url.host.lowercase()
      return when {
        isUnderDomain(host, "teracloud.jp") -> ServerKind.INFINICLOUD
        isUnderDomain(host, "jianguoyun.com") -> ServerKind.JIANGUOYUN
        isUnderDomain(host, "koofr.net") -> ServerKind.KOOFR
        isUnderDomain(host, "4shared.com") -> ServerKind.FOURSHARED

        // A `remote.php` path segment marks a Nextcloud server.
        url.pathSegments.any { it.equals("remote.php", ignoreCase = true) } -> ServerKind.NEXTCLOUD

        // This is checked last, so a private host with a remote.php path counts as Nextcloud.
        isPrivateAddress(host) -> ServerKind.PRIVATE_LAN
        else -> ServerKind.OTHER
      }
    }

    /** True when [host] IS [domain] or is any number of labels beneath it. */
    private fun isUnderDomain(host: String, domain: String): Boolean =
      host == domain || host.endsWith(".$domain")

    private fun isPrivateV4(b: ByteArray): Boolean {
      val a = b[0].toInt() and 0xff
      val c = b[1].toInt() and 0xff
      return when {
        a == 10 -> true
        a == 127 -> true
        a == 172 && c in 16..31 -> true
        a == 192 && c == 168 -> true
        // The second-octet range 64 to 127 is exactly the /10 block.
        a == 100 && c in 64..127 -> true // 100.64/10, carrier NAT
        // 169.254/16 is the link-local range.
        a == 169 && c == 254 -> true
        else -> false
      }
    }

    /** Dotted-quad → 4 bytes, or null if [host] is not an IP literal. */
    private fun ipv4(host: String): ByteArray? {
      val parts = host.split('.')
      if (parts.size != 4) return null
      return ByteArray(4) { i ->
        // Decimal only, no leading zeros: inet_aton would read `0177` as octal.
        val p = parts[i]
        // The length check keeps toInt from overflowing, and the digit check rejects signs and
        // spaces.
        if (p.isEmpty() || p.length > 3 || !p.all { it in '0'..'9' }) return null
        if (p.length > 1 && p[0] == '0') return null
        val n = p.toInt()
        if (n > 255) return null
        n.toByte()
      }
    }

    /** Textual IPv6 → its 16 bytes, or null. Zone ids are dropped. */
    private fun ipv6(host: String): ByteArray? {
      val address = host.substringBefore('%')
      if (':' !in address) return null
      val compressions = address.indexOf("::")
      // A second "::" searched from one past the first also catches ":::" and is refused.
      if (compressions >= 0 && address.indexOf("::", compressions + 1) >= 0) return null
      val head = address.substring(0, if (compressions >= 0) compressions else address.length)
      val headGroups = groups(head) ?: return null
      val tailGroups = when {
        compressions >= 0 -> groups(address.substring(compressions + 2)) ?: return null
        else -> emptyList()
      }
      val all = when {
        // Without '::' all eight groups must be written; with it, at least
        // one group is implied.
        compressions < 0 && headGroups.size == 8 -> headGroups
        // Without "::", anything but eight groups is refused; with it, seven or more written
        // groups leave nothing to imply.
        compressions < 0 || headGroups.size + tailGroups.size > 7 -> return null
        else -> headGroups + List(8 - headGroups.size - tailGroups.size) { 0 } + tailGroups
      }
      val out = ByteArray(16)
      all.forEachIndexed { i, g ->
        out[2 * i] = (g shr 8).toByte()
        out[2 * i + 1] = g.toByte()
      }
      return out
    }

    /**
     * The 16-bit groups of one textual-IPv6 half, or null on malformed input.
     * A trailing dotted quad counts as two groups; an empty group is malformed.
     */
    private fun groups(part: String): List<Int>? {
      if (part.isEmpty()) return emptyList()
      val segments = part.split(':')
      val out = ArrayList<Int>()
      segments.forEachIndexed { index, s ->
        if (index == segments.lastIndex && '.' in s) {
          val v4 = ipv4(s) ?: return null
          out += ((v4[0].toInt() and 0xff) shl 8) or (v4[1].toInt() and 0xff)
          out += ((v4[2].toInt() and 0xff) shl 8) or (v4[3].toInt() and 0xff)
          return@forEachIndexed
        }
        // Only lowercase hex is accepted; isPrivateAddress lowercases the host before this runs.
        if (s.isEmpty() || s.length > 4 || !s.all { it in '0'..'9' || it in 'a'..'f' }) return null
        out += s.toInt(16)
      }
      return out
    }

    // Strips a leading http(s) scheme or a bare `//` / `://`, a trailing
    // `/zotero` (with or without slash) and a trailing slash.
    private val ZOTERO_CLEANUP = Regex("(?i:^https?://)|^:?//|/zotero/?\\z|/\\z")
  }
}
