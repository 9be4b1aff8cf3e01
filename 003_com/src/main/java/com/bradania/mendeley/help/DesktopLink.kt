package com.bradania.mendeley.help

import com.bradania.mendeley.billing.Entitlements
import java.util.Locale

/**
 * Links from the app to the desktop download page on the website.
 *
 * Each URL carries `utm_source=mendeley-android`, `utm_medium=app` and the [Placement.wire] as
 * `utm_content`, so the visit can be attributed to where in the app the link came from.
 */
object DesktopLink {

    /**
     * Build the UTM-tagged `/desktop/get/` URL a given [placement] points to. [siteLang] is the
     * site-lang short code ([Guide.siteLang]) passed through [Guide.langPath].
     */
    fun url(placement: Placement, siteLang: String?): String =
        "https://site.example${Guide.langPath(siteLang)}/desktop/get/" +
            "?edition=mendeley&utm_source=mendeley-android&utm_medium=app&utm_content=${placement.wire}"

    /**
     * Derives the site-lang code from the locale and delegates, so both overloads build an
     * identical URL for the same language.
     */
    fun url(placement: Placement, locale: Locale): String = url(placement, siteLang = Guide.siteLang(locale))

    /**
     * The text the share path hands to another app: the one-line pitch the caller passes in, a
     * newline, then the [url]. Kept a pure function so the exact string can be unit-tested.
     */
    fun shareText(line: String, url: String): String = "$line\n$url"

    /**
     * Whether to show the desktop line on the Purchase screen: only for a signed-in user who is in
     * an active trial or has purchased.
     */
    fun showsOnPurchaseScreen(state: Entitlements.State, signedIn: Boolean): Boolean =
        signedIn && (state is Entitlements.State.TrialActive || state == Entitlements.State.Purchased)

    /**
     * Where in the app the link was copied / shared — drives `utm_content` on the outbound link.
     */
    enum class Placement(val wire: String) {
        // Each wire value becomes utm_content verbatim and is matched by exact string in of(), so
        // renaming one breaks attribution and lookup of stored or passed values.
        SETTINGS("settings"),
        PURCHASE("purchase"),
        UNLOCKED("unlocked"),
        FAQ("faq"),
        WHATSNEW("whatsnew"),
        THEMES("themes");

        // of(null) and unknown strings both return null; callers must handle an unrecognised
        // placement.
        companion object {
            /** The placement whose [wire] equals [wire], or null if none does. */
            fun of(wire: String?): Placement? = entries.firstOrNull { it.wire == wire }
        }
    }

    /**
     * The transport used to hand the link on — the share sheet or the clipboard.
     */
    enum class Method(val wire: String) {
        /**
         * The wire value is the stable string form of the transport; changing it changes what is
         * recorded for existing values.
         */
        SHARE("share"),
        COPY("copy");
    }
}
