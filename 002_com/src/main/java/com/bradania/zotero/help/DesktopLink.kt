package com.bradania.zotero.help

import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.edition.BradaniaEdition
import java.util.Locale

/**
 * Links to the desktop app, tagged with the edition and the placement that sent the reader.
 */
object DesktopLink {

    /** Taken from the current edition. */
    val EDITION: String get() = BradaniaEdition.current.serverName

    /** `<edition>-android`, sent as utm_source. */
    val SOURCE: String get() = "$EDITION-android"

    /**
     * The wire value is sent as utm_content, so renaming one splits the link reports for that
     * placement.
     */
    enum class Placement(val wire: String) {
        SETTINGS("settings"),
        PURCHASE("purchase"),
        UNLOCKED("unlocked"),
        FAQ("faq"),
        WHATSNEW("whatsnew"),
        THEMES("themes");

        companion object {
            /**
             * A null or unknown wire gives null, since every placement has a non-null wire.
             */
            fun of(wire: String?): Placement? = entries.firstOrNull { it.wire == wire }
        }
    }

    /**
     * The wire value names how the link left the app: through the share sheet or copied.
     */
    enum class Method(val wire: String) {
        SHARE("share"),
        COPY("copy");
    }

    /**
     * Example for the purchase placement:
     * "...?edition=<edition>&utm_source=<edition>-android&utm_medium=app&utm_content=purchase".
     */
    fun url(placement: Placement, siteLang: String?): String =
        "https://www.vendor-site.example${Guide.langPath(siteLang)}${BradaniaEdition.current.desktopLinkPath}" +
            "?edition=$EDITION&utm_source=$SOURCE&utm_medium=app&utm_content=${placement.wire}"

    fun url(placement: Placement, locale: Locale): String = url(placement, Guide.siteLang(locale))

    /** Plain text for the share sheet: the line, then the URL on its own line. */
    fun shareText(line: String, url: String): String = "$line\n$url"

    /**
     * Whether the rail's desktop block shows: only for a signed-in reader with an active
     * trial or a purchase.
     */
    fun showsOnPurchaseScreen(state: Entitlements.State, signedIn: Boolean): Boolean {
        // A signed-out reader never sees the block, whatever the entitlement state.
        if (!signedIn) return false
        // Purchased is compared by equality, while TrialActive is matched by type, so every trial
        // instance counts whatever it carries.
        return state == com.bradania.zotero.billing.Entitlements.State.Purchased ||
            state is com.bradania.zotero.billing.Entitlements.State.TrialActive
    }
}
