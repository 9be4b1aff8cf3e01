package com.bradania.zotero.reading.guide

import com.bradania.zotero.edition.BradaniaEdition

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object ReadingGuideLink {
    const val HOST = "guide"

    fun scheme(edition: BradaniaEdition): String = edition.urlScheme

    /** Where a link opens: the guide's next step, or the paper's recall. */
    enum class Open(val wire: String) {
        STEP("step"),
        RECALL("recall");

        companion object {
            fun fromWire(wire: String?): Open? = entries.find { it.wire == wire }
        }
    }

    /** The surface that minted the link, carried for the analytics breakdown. */
    enum class Via(val wire: String) {
        WIDGET("widget"),
        PLAN("plan"),
        RECALL("recall"),
        LIBRARY("library");

        companion object {
            fun fromWire(wire: String?): Via? = entries.find { it.wire == wire }
        }
    }

    /**
     * A deep link to [paperKey]'s guide. Null for an empty key and for an edition that offers
     * no guide.
     */
    fun url(
        paperKey: String,
        open: Open,
        via: Via,
        edition: BradaniaEdition = BradaniaEdition.current,
    ): String? {
        // An empty key would mint a link that target() rejects, since it requires a non-empty
        // paper value.
        if (!edition.offersReadingGuide || paperKey.isEmpty()) return null
        return "${scheme(edition)}://$HOST?paper=${encode(paperKey)}&open=${open.wire}&via=${via.wire}"
    }

    /** The guide target a url names, or null for any other url or edition. */
    fun target(url: String?, edition: BradaniaEdition = BradaniaEdition.current): Target? {
        if (url == null || !edition.offersReadingGuide) return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        // equals on a null scheme or host is false, so opaque or hostless urls are rejected.
        if (!uri.scheme.equals(scheme(edition), ignoreCase = true)) return null
        if (!uri.host.equals(HOST, ignoreCase = true)) return null
        val query = uri.rawQuery ?: return null
        // Pairs without '=' are skipped; a repeated name resolves to its first occurrence.
        val params = query.split('&').mapNotNull { pair ->
            val eq = pair.indexOf('=')
            if (eq < 0) null else decode(pair.substring(0, eq)) to decode(pair.substring(eq + 1))
        }
        fun value(name: String) = params.find { it.first == name }?.second?.takeIf(String::isNotEmpty)
        val paperKey = value("paper") ?: return null
        // A missing or unknown open or via falls back to STEP and WIDGET, so only the paper key is
        // required.
        val open = Open.fromWire(value("open")) ?: Open.STEP
        val via = Via.fromWire(value("via")) ?: Via.WIDGET
        return Target(paperKey, open, via)
    }

    data class Target(val paperKey: String, val open: Open, val via: Via)

    /**
     * Java's form encoding writes spaces as '+' and leaves '*' raw; rewriting gives RFC 3986
     * percent-encoding, e.g. "a b*" becomes "a%20b%2A".
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value.replace("+", "%2B"), "UTF-8") }.getOrDefault(value)
}
