/*
 * Holds the desktop "What's new" cards grouped by release number, decides per card whether it may
 * be shown, and supplies each card's icon and string keys for rendering. A card's first
 * constructor argument is the id that the visibility checks and string keys use, and its second is
 * the icon key that icon matches. catalogFor hands its four flags to isShown for every card
 * through the shared catalog's filterCards. The flag defaults read AppPrefs, DesktopOnDeviceAI and
 * OwnKey at the moment of the call, so the filtered result follows the current settings, and
 * callers can pass explicit values instead.
 */
package com.bradania.desktop.ui.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Comment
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
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.TextIncrease
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Troubleshoot
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.ui.graphics.vector.ImageVector

import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.help.WhatsNewCard
import com.bradania.mendeley.help.WhatsNewCatalog
import com.bradania.mendeley.ui.AppPrefs

/**
 * Desktop "What's new" catalog. Uses the shared WhatsNewCatalog but keeps its own entries,
 * some of them gated (see [isShown]). Copy lives in the help.whatsNew.* string namespace.
 */
object DesktopWhatsNew {

    /** The desktop features the user might have missed, grouped by release, oldest first. */
    val catalog: WhatsNewCatalog = WhatsNewCatalog(
        listOf(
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
            2 to listOf(WhatsNewCard("device_roles", "device", "settings", "windows", "device_layout")),
            3 to listOf(WhatsNewCard("sign_in", "account", "accounts", "sign-in")),
            4 to listOf(WhatsNewCard("acrossMendeley", "search", "search", "across-papers")),
            5 to listOf(
                WhatsNewCard("organizeMendeley", "tag", "research-themes", "export"),
                WhatsNewCard("citationStyles", "quote", "copy-and-cite", "copy-with-page"),
            ),
            6 to listOf(
                WhatsNewCard("inlineMath", "formula", "reading-mode", "formulas"),
                WhatsNewCard("authorEndnotes", "endnotes", "reading-mode", "endnotes"),
                WhatsNewCard("completeFigures", "chart", "extract-figures-tables", "complete-figures"),
                WhatsNewCard("eink", "eink", "touch-and-pen", "eink"),
            ),
            7 to listOf(WhatsNewCard("translation", "translation", "translation", "start")),
            8 to listOf(
                WhatsNewCard("aiOrganize", "ai", "ai-organize", "run"),
                WhatsNewCard("paperCards", "cards", "paper-cards", "make"),
                WhatsNewCard("aiOwnKey", "key", "ai-settings", "own-key"),
                WhatsNewCard("translationLanguages", "globe", "translation", "languages"),
                WhatsNewCard("splitReorder", "swap", "two-panes", "reorder")
            ),
            9 to listOf(WhatsNewCard("diagnosticsSend", "diagnostics", "troubleshooting", "diagnostics")),
            10 to listOf(WhatsNewCard("pageColor", "palette", "settings", "appearance")),
            11 to listOf(WhatsNewCard("structures", "cube", "figure-panel", "structures")),
            12 to listOf(WhatsNewCard("marginComments", "comment", "sticky-notes", "add")),
            13 to listOf(
                WhatsNewCard("sentenceLink", "swap", "translation", "sentence-link"),
                WhatsNewCard("formulaLatex", "formula", "reading-mode", "formula-latex"),
                WhatsNewCard("translationExport", "translate", "translation", "export-translation"),
            ),
            14 to listOf(
                WhatsNewCard("webSnapshots", "globe", "library", "open"),
                WhatsNewCard("openWebPage", "open_in_browser", "library", "open"),
            ),
        )
    )

    /**
     * These release and card constants repeat values written literally in the catalog above, such
     * as release 14 holding the "webSnapshots" and "openWebPage" cards. Nothing in this object
     * ties the two together, so renumbering a release or renaming a card id in the catalog means
     * updating the matching constant by hand.
     */
    const val WEB_SNAPSHOTS_RELEASE = 14
    const val WEB_SNAPSHOTS_CARD = "webSnapshots"
    const val OPEN_WEB_PAGE_RELEASE = 14
    const val OPEN_WEB_PAGE_CARD = "openWebPage"
    /**
     * Sentence link, formula LaTeX and translation export all share release 13, matching the
     * three-card group under key 13 in the catalog.
     */
    const val SENTENCE_LINK_RELEASE = 13
    const val FORMULA_LATEX_RELEASE = 13
    const val TRANSLATION_EXPORT_RELEASE = 13
    const val FORMULA_LATEX_CARD = "formulaLatex"
    /**
     * Matches the release-12 group, whose only card is "marginComments".
     */
    const val MARGIN_COMMENTS_RELEASE = 12

    // Cards that are only shown when the on-device AI is offered.
    val AI_CARDS = setOf("aiOrganize", "paperCards")

    /**
     * Holds the same id that isShown compares against as a literal string, so changing one leaves
     * the other unchanged.
     */
    const val OWN_KEY_CARD = "aiOwnKey"

    /**
     * Whether a card should be shown: the e-ink card only with e-ink optimisation on, the AI
     * cards only when on-device AI is offered, the own-key card only when an own key is offered,
     * and the formula LaTeX card only with an own key outside the mainland flavor.
     */
    fun isShown(
        card: WhatsNewCard,
        einkOptimized: Boolean = AppPrefs.einkOptimized,
        aiOffered: Boolean = DesktopOnDeviceAI.isOffered(),
        ownKeyOffered: Boolean = OwnKey.live?.isOffered == true,
        mainland: Boolean = OwnKey.live?.isMainland() == true
    ): Boolean = when {
        // The branches are checked top to bottom and the first match wins, but the tested ids are
        // all different, so their order changes no result. Any card not named here falls through
        // to true. Example: the "eink" card with einkOptimized false returns false and is dropped
        // by catalogFor.
        card.id == "eink" -> einkOptimized
        // Only "aiOrganize" and "paperCards" are in AI_CARDS. With aiOffered false, both cards are
        // hidden, while the other release-8 cards are still decided by their own branches or
        // shown.
        card.id in AI_CARDS -> aiOffered
        // The default for ownKeyOffered is false when OwnKey.live is null, because the safe call
        // yields null and null == true is false. This hides the own-key card until a live OwnKey
        // reports it is offered.
        card.id == "aiOwnKey" -> ownKeyOffered
        // This card needs both conditions. For example, ownKeyOffered true with mainland false
        // shows it, ownKeyOffered true with mainland true hides it, and a null OwnKey.live makes
        // ownKeyOffered false, which hides it whatever mainland is.
        card.id == "formulaLatex" -> ownKeyOffered && !mainland
        else -> true
    }

    /** The catalog with only the cards [isShown] lets through. */
    fun catalogFor(
        einkOptimized: Boolean = AppPrefs.einkOptimized,
        aiOffered: Boolean = DesktopOnDeviceAI.isOffered(),
        ownKeyOffered: Boolean = OwnKey.live?.isOffered == true,
        mainland: Boolean = OwnKey.live?.isMainland() == true
    ): WhatsNewCatalog = catalog.filterCards { isShown(it, einkOptimized, aiOffered, ownKeyOffered, mainland) }

    // Desktop-only icon mapping from a card's icon key; unknown keys get a generic glyph.
    fun icon(card: WhatsNewCard): ImageVector = when (card.icon) {
        "translation" -> Icons.Outlined.Translate
        "device" -> Icons.Outlined.Devices
        "account" -> Icons.Outlined.AccountCircle
        "ai" -> Icons.Outlined.AutoAwesome
        "key" -> Icons.Outlined.Key
        "globe" -> Icons.Outlined.Language
        "translate" -> Icons.Outlined.Translate
        "formula" -> Icons.Outlined.Functions
        "open_in_browser" -> Icons.Outlined.OpenInBrowser
        "swap" -> Icons.Outlined.SwapHoriz
        "similar" -> Icons.AutoMirrored.Outlined.ManageSearch
        "search" -> Icons.Outlined.Search
        "lightbulb" -> Icons.Outlined.Lightbulb
        "image" -> Icons.Outlined.Image
        "document" -> Icons.Outlined.Description
        "quote" -> Icons.Outlined.FormatQuote
        "keyboard" -> Icons.Outlined.Keyboard
        "webdav" -> Icons.Outlined.Dns
        "palette" -> Icons.Outlined.Palette
        "diagnostics" -> Icons.Outlined.Troubleshoot
        "endnotes" -> Icons.AutoMirrored.Outlined.Notes
        "chart" -> Icons.Outlined.InsertChart
        "cube" -> Icons.Outlined.ViewInAr
        "tag" -> Icons.Outlined.Sell
        "eink" -> Icons.Outlined.TextIncrease
        "cards" -> Icons.Outlined.TableChart
        "comment" -> Icons.AutoMirrored.Outlined.Comment
        else -> Icons.Outlined.NewReleases
    }

    /**
     * This is the same string as the fifth argument of the release-2 "device_roles" card, so it
     * has to be changed together with that argument.
     */
    const val DEVICE_LAYOUT = "device_layout"

    /**
     * Builds the title's string key from the card id alone. For example, the "pageColor" card
     * gives "help.whatsNew.pageColor.title", so a card's id must match the key in the
     * help.whatsNew string namespace.
     */
    fun titleKey(card: WhatsNewCard) = "help.whatsNew.${card.id}.title"
    /**
     * Uses the same id-based scheme as titleKey, only with the body suffix. For example,
     * "marginComments" gives "help.whatsNew.marginComments.body".
     */
    fun bodyKey(card: WhatsNewCard) = "help.whatsNew.${card.id}.body"
}
