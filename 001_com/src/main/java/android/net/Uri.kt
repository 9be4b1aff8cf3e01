package android.net

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/** A parsed URI over java.net.URI, with the members the app calls. */
class Uri private constructor(private val text: String) {
    private val uri: URI? = runCatching { URI(text) }.getOrNull()

    val scheme: String? get() = uri?.scheme
    val host: String? get() = uri?.host
    val port: Int get() = uri?.port ?: -1
    val path: String? get() = uri?.path

    /** The decoded value of the first [key] parameter of the query, or null. */
    fun getQueryParameter(key: String): String? =
        uri?.rawQuery?.split('&')?.firstNotNullOfOrNull { pair ->
            val name = decode(pair.substringBefore('='))
            if (name == key) decode(pair.substringAfter('=', "")) else null
        }

    fun buildUpon(): Builder = Builder(text)

    override fun toString(): String = text
    override fun equals(other: Any?): Boolean = other is Uri && other.text == text
    override fun hashCode(): Int = text.hashCode()

    class Builder internal constructor(private var text: String) {
        fun appendQueryParameter(key: String, value: String): Builder {
            val fragment = text.substringAfter('#', "")
            val base = text.substringBefore('#')
            val sep = if ('?' !in base) "?" else if (base.endsWith("?") || base.endsWith("&")) "" else "&"
            text = base + sep + encode(key) + "=" + encode(value) + if (fragment.isNotEmpty()) "#$fragment" else ""
            return this
        }
        fun build(): Uri = Uri(text)
    }

    companion object {
        @JvmStatic fun parse(text: String): Uri = Uri(text)

        /** Percent-encodes everything but unreserved characters (space becomes %20). */
        @JvmStatic fun encode(s: String): String =
            URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20").replace("%7E", "~").replace("*", "%2A")

        private fun decode(s: String): String = runCatching { URLDecoder.decode(s, Charsets.UTF_8) }.getOrDefault(s)
    }
}
