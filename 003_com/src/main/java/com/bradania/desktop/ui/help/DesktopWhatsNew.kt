/*
 * Holds the desktop's fixed release notes as cards grouped by release number, and decides which of
 * them a given machine sees and how each is drawn. catalogFor runs the whole catalog through
 * isShown, whose default arguments read AppPrefs, DesktopOnDeviceAI and OwnKey at the moment of
 * each call, so the filtered result reflects whatever those hold then. For display, icon picks an
 * outlined Material icon from each card's icon string, and titleKey and bodyKey build the string
 * lookup keys from the card's id. Gating and string keys both go by id, while the icon goes by the
 * separate icon field.
 */
package com.bradania.desktop.ui.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Functions
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertChart
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.TextIncrease
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Troubleshoot
import androidx.compose.ui.graphics.vector.ImageVector

import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.help.WhatsNewCard
import com.bradania.mendeley.help.WhatsNewCatalog
import com.bradania.mendeley.ui.AppPrefs

/**
 * The desktop's release notes on the shared [WhatsNewCatalog]: which release carries which
 * cards, which cards a given machine is offered, and the icon for each card. Titles and bodies
 * are looked up under the `help.whatsNew.*` keys.
 */
object DesktopWhatsNew {

    /**
     * The desktop release line, in order. Each entry lists its cards top to bottom.
     */
    val catalog: WhatsNewCatalog = WhatsNewCatalog(
        releases = mapOf(
            1 to listOf(
                WhatsNewCard("themes", "lightbulb", "research-themes", "open"),
                WhatsNewCard("figures", "image", "extract-figures-tables"),
                WhatsNewCard("across", "search", "search", "across-papers"),
                WhatsNewCard("similar", "similar", "similar-passages", "find"),
                WhatsNewCard("manuscript", "document", "manuscript", "open"),
                WhatsNewCard("cite", "quote", "copy-and-cite", "copy-with-page"),
                WhatsNewCard("keys", "keyboard", "keyboard-shortcuts", "change"),
                WhatsNewCard("webdav", "webdav", "webdav", "mendeley-set-up"),
            ),
            2 to listOf(
                WhatsNewCard("device_roles", "device", "settings", "windows", anchor = DEVICE_LAYOUT),
            ),
            3 to listOf(
                WhatsNewCard("sign_in", "account", "accounts", "sign-in"),
            ),
            4 to listOf(
                WhatsNewCard("acrossMendeley", "search", "search", "across-papers"),
            ),
            5 to listOf(
                WhatsNewCard("organizeMendeley", "tag", "research-themes", "export"),
                WhatsNewCard("citationStyles", "quote", "copy-and-cite", "copy-with-page"),
            ),
            6 to listOf(
                WhatsNewCard("inlineMath", "formula", "reading-mode", "formulas"),
                WhatsNewCard("authorEndnotes", "endnotes", "reading-mode", "endnotes"),
                WhatsNewCard("completeFigures", "chart", "extract-figures-tables", "complete-figures"),
                // The E Ink card is only shown when the E Ink optimization is on (see isShown).
                WhatsNewCard("eink", "eink", "touch-and-pen", "eink"),
            ),
            7 to listOf(
                WhatsNewCard("translation", "translation", "translation", "start"),
            ),
            8 to listOf(
                WhatsNewCard("aiOrganize", "ai", "ai-organize", "run"),
                WhatsNewCard("paperCards", "cards", "paper-cards", "make"),
                WhatsNewCard("aiOwnKey", "key", "ai-settings", "own-key"),
                WhatsNewCard("translationLanguages", "globe", "translation", "languages"),
                WhatsNewCard("splitReorder", "swap", "two-panes", "reorder"),
            ),
            9 to listOf(
                WhatsNewCard("diagnosticsSend", "diagnostics", "troubleshooting", "diagnostics"),
            ),
        ),
    )

    /** Cards describing on-device AI, shown only where [DesktopOnDeviceAI.isOffered]. */
    val AI_CARDS = setOf("aiOrganize", "paperCards")

    /** The own-key card, shown only where [OwnKey.live] offers it. */
    const val OWN_KEY_CARD = "aiOwnKey"

    /** The anchor token of the device-roles card. */
    const val DEVICE_LAYOUT = "device_layout"

    /**
     * True when this machine should see [card]. The E Ink card is gated on
     * [AppPrefs.einkOptimized], the AI cards on [DesktopOnDeviceAI.isOffered], and the own-key
     * card on [OwnKey.live]; every other card is always shown.
     */
    fun isShown(
        card: WhatsNewCard,
        einkOptimized: Boolean = AppPrefs.einkOptimized,
        aiOffered: Boolean = DesktopOnDeviceAI.isOffered,
        ownKeyOffered: Boolean = OwnKey.live?.isOffered ?: false,
    ): Boolean = when {
        // Branches are tried top to bottom and the first match decides. Each gated id falls in
        // exactly one branch, so their order does not change any result. The E Ink rule compares
        // against the literal id "eink" rather than a named constant.
        card.id == "eink" -> einkOptimized
        // "aiOwnKey" is kept out of AI_CARDS, so it is not caught here. It falls through to the
        // own-key branch: with aiOffered = false and ownKeyOffered = true, "paperCards" is hidden
        // but "aiOwnKey" is still shown.
        AI_CARDS.contains(card.id) -> aiOffered
        // The default for ownKeyOffered is false whenever OwnKey.live is null, so the own-key card
        // stays hidden until that object exists and reports isOffered.
        card.id == OWN_KEY_CARD -> ownKeyOffered
        else -> true
    }

    /**
     * Each default is evaluated per call, so a no-argument call uses the current settings, and
     * explicit flags let a caller preview another machine's view. For example, with einkOptimized
     * = false, aiOffered = false and ownKeyOffered = true, release 6 keeps three cards and release
     * 8 keeps aiOwnKey, translationLanguages and splitReorder.
     */
    fun catalogFor(
        einkOptimized: Boolean = AppPrefs.einkOptimized,
        aiOffered: Boolean = DesktopOnDeviceAI.isOffered,
        ownKeyOffered: Boolean = OwnKey.live?.isOffered ?: false,
    ): WhatsNewCatalog =
        catalog.filterCards { isShown(it, einkOptimized, aiOffered, ownKeyOffered) }

    /**
     * This matches on card.icon, not on card.id, so several cards can share one icon: "across" and
     * "acrossMendeley" both use "search". Every icon string used in the catalog has its own branch
     * here. A card with an icon string not listed here gets the generic NewReleases icon instead
     * of failing.
     */
    fun icon(card: WhatsNewCard): ImageVector = when (card.icon) {
        "translation" -> Icons.Outlined.Translate
        "device" -> Icons.Outlined.Devices
        "account" -> Icons.Outlined.AccountCircle
        "search" -> Icons.Outlined.Search
        "similar" -> Icons.AutoMirrored.Outlined.ManageSearch
        "keyboard" -> Icons.Outlined.Keyboard
        "image" -> Icons.Outlined.Image
        "chart" -> Icons.Outlined.InsertChart
        "lightbulb" -> Icons.Outlined.Lightbulb
        "quote" -> Icons.Outlined.FormatQuote
        "document" -> Icons.Outlined.Description
        "webdav" -> Icons.Outlined.Dns
        "diagnostics" -> Icons.Outlined.Troubleshoot
        "formula" -> Icons.Outlined.Functions
        "tag" -> Icons.Outlined.Sell
        "endnotes" -> Icons.AutoMirrored.Outlined.Notes
        "globe" -> Icons.Outlined.Language
        "swap" -> Icons.Outlined.SwapHoriz
        "ai" -> Icons.Outlined.AutoAwesome
        "cards" -> Icons.Outlined.TableChart
        "key" -> Icons.Outlined.Key
        "eink" -> Icons.Outlined.TextIncrease
        else -> Icons.Outlined.NewReleases
    }

    /**
     * The card id is built straight into the key, for example "sign_in" becomes
     * "help.whatsNew.sign_in.title". Renaming a card id therefore means renaming its strings too.
     */
    fun titleKey(card: WhatsNewCard) = "help.whatsNew.${card.id}.title"
    /**
     * Uses the same id-based scheme as titleKey, so a card's title and body always share one key
     * prefix.
     */
    fun bodyKey(card: WhatsNewCard) = "help.whatsNew.${card.id}.body"
}
