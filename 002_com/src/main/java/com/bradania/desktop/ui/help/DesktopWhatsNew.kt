/*
 * Builds the desktop "What's New" catalogue: a fixed list of cards grouped under release numbers 1
 * to 11, each card carrying an id, an icon id and further string arguments. catalogFor narrows
 * that list through isShown, which gates cards on the e-ink preference, on-device AI availability,
 * own-key availability and whether the current edition has a library account. Display code then
 * turns each card into a Material icon through icon, which falls back to a generic release icon
 * for unknown icon ids. It also turns each card into string-resource keys through titleKey and
 * bodyKey, both built from the card id.
 */
package com.bradania.desktop.ui.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Functions
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertChart
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.TextIncrease
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Troubleshoot
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.ui.graphics.vector.ImageVector

import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.mendeley.help.WhatsNewCard
import com.bradania.zotero.help.WhatsNewCatalog
import com.bradania.zotero.ui.AppPrefs

/**
 * Holds no mutable state. The catalogue and id sets are fixed values, and the visibility inputs
 * are read from app-wide sources on each call through default arguments, so a changed preference
 * takes effect on the next catalogFor call.
 */
object DesktopWhatsNew {
    /**
     * Cards shown in "What's New", grouped by release number.
     */
    internal val catalog: WhatsNewCatalog = WhatsNewCatalog(
        listOf(
            1 to listOf(
                WhatsNewCard("themes", "lightbulb", "research-themes", "open"),
                WhatsNewCard("figures", "image", "extract-figures-tables"),
                WhatsNewCard("across", "search", "search", "across-papers"),
                WhatsNewCard("similar", "similar", "similar-passages", "find"),
                WhatsNewCard("manuscript", "document", "manuscript", "open"),
                WhatsNewCard("cite", "quote", "copy-and-cite", "copy-with-page"),
                WhatsNewCard("keys", "keyboard", "keyboard-shortcuts", "change"),
                WhatsNewCard("webdav", "cloud", "webdav", "zotero-set-up"),
                WhatsNewCard("ocr", "scan", "ocr", "how"),
            ),
            2 to listOf(WhatsNewCard("pluginExtra", "extension", "library", "filter")),
            3 to listOf(WhatsNewCard("webdavInPlace", "cloud", "webdav", "zotero-open")),
            4 to listOf(
                WhatsNewCard("themeZotero", "note", "research-themes", "open"),
                WhatsNewCard("acrossZotero", "search", "search", "across-papers"),
            ),
            5 to listOf(
                WhatsNewCard("themeZoteroSync", "sync", "research-themes", "export"),
                WhatsNewCard("citationStyles", "quote", "copy-and-cite", "copy-with-page"),
            ),
            6 to listOf(
                WhatsNewCard("inlineMath", "formula", "reading-mode", "formulas"),
                WhatsNewCard("authorEndnotes", "endnotes", "reading-mode", "endnotes"),
                WhatsNewCard("completeFigures", "chart", "extract-figures-tables", "complete-figures"),
                WhatsNewCard("eink", "eink", "touch-and-pen", "eink"),
            ),
            7 to listOf(WhatsNewCard("translation", "translate", "translation", "start")),
            8 to listOf(
                WhatsNewCard("aiOrganize", "ai", "ai-organize", "run"),
                WhatsNewCard("paperCards", "cards", "paper-cards", "make"),
                WhatsNewCard(OWN_KEY_CARD, "key", "ai-settings", "own-key"),
                WhatsNewCard("translationLanguages", "globe", "translation", "languages"),
                WhatsNewCard("splitReorder", "swap", "two-panes", "reorder"),
                WhatsNewCard("webdavNotice", "cloud", "webdav", "zotero-open"),
            ),
            9 to listOf(WhatsNewCard("diagnosticsSend", "diagnostics", "troubleshooting", "diagnostics")),
            10 to listOf(WhatsNewCard("pageColor", "palette", "settings", "appearance")),
            11 to listOf(WhatsNewCard("structures", "cube", "figure-panel", "structures")),
        ),
    )

    /** Id of the card shown only when an own AI key can be used. */
    const val OWN_KEY_CARD = "aiOwnKey"

    /** AI-feature cards, hidden where no on-device AI is offered. */
    val AI_CARDS = setOf("aiOrganize", "paperCards")

    /** Cards that are about the Zotero-shared library / account. */
    val LIBRARY_ACCOUNT_CARDS = setOf("webdav", "webdavInPlace", "webdavNotice", "themeZotero", "themeZoteroSync", "acrossZotero", "pluginExtra")

    /** True when the card should appear in the "What's New" catalogue. */
    fun isShown(
        card: WhatsNewCard,
        einkOptimized: Boolean = AppPrefs.einkOptimized,
        aiOffered: Boolean = DesktopOnDeviceAI.isOffered(),
        ownKeyOffered: Boolean = OwnKey.live?.isOffered ?: false,
        libraryAccount: Boolean = BradaniaEdition.current.hasLibraryAccount,
    ): Boolean = when (card.id) {
        in LIBRARY_ACCOUNT_CARDS -> libraryAccount
        "eink" -> einkOptimized
        in AI_CARDS -> aiOffered
        // Branches are tried top to bottom, so an id listed in LIBRARY_ACCOUNT_CARDS is gated only
        // by libraryAccount, even if it were also added to AI_CARDS. OWN_KEY_CARD ("aiOwnKey")
        // sits in neither set, so with aiOffered true and ownKeyOffered false it is hidden while
        // "aiOrganize" and "paperCards" stay visible. When there is no live own-key source, the
        // default treats the own key as not offered. Any unmatched id, such as "translation", is
        // always shown.
        OWN_KEY_CARD -> ownKeyOffered
        else -> true
    }

    /**
     * Takes the same inputs and defaults as isShown and forwards them unchanged for every card, so
     * callers and tests can pass explicit values to get a fixed result. Example: with
     * einkOptimized false and every other input true, release 6 keeps inlineMath, authorEndnotes
     * and completeFigures but drops the eink card.
     */
    internal fun catalogFor(
        einkOptimized: Boolean = AppPrefs.einkOptimized,
        aiOffered: Boolean = DesktopOnDeviceAI.isOffered(),
        ownKeyOffered: Boolean = OwnKey.live?.isOffered ?: false,
        libraryAccount: Boolean = BradaniaEdition.current.hasLibraryAccount,
    ): WhatsNewCatalog =
        catalog.filterCards { isShown(it, einkOptimized, aiOffered, ownKeyOffered, libraryAccount) }

    /** Maps the card's icon id to a Material icon. */
    fun icon(card: WhatsNewCard): ImageVector = when (card.icon) {
        "search" -> Icons.Outlined.Search
        "similar" -> Icons.AutoMirrored.Outlined.ManageSearch
        "document" -> Icons.Outlined.Description
        "image" -> Icons.Outlined.Image
        "quote" -> Icons.Outlined.FormatQuote
        "palette" -> Icons.Outlined.Palette
        "eink" -> Icons.Outlined.TextIncrease
        "diagnostics" -> Icons.Outlined.Troubleshoot
        "formula" -> Icons.Outlined.Functions
        "extension" -> Icons.Outlined.Extension
        "endnotes" -> Icons.AutoMirrored.Outlined.Notes
        "chart" -> Icons.Outlined.InsertChart
        "translate" -> Icons.Outlined.Translate
        "globe" -> Icons.Outlined.Language
        "ai" -> Icons.Outlined.AutoAwesome
        "cards" -> Icons.Outlined.TableChart
        "key" -> Icons.Outlined.Key
        "swap" -> Icons.Outlined.SwapHoriz
        "sync" -> Icons.Outlined.SyncAlt
        "cube" -> Icons.Outlined.ViewInAr
        "cloud" -> Icons.Outlined.CloudSync
        "scan" -> Icons.Outlined.DocumentScanner
        "lightbulb" -> Icons.Outlined.Lightbulb
        "note" -> Icons.AutoMirrored.Outlined.NoteAdd
        "keyboard" -> Icons.Outlined.Keyboard
        else -> Icons.Outlined.NewReleases
    }

    /**
     * The card id is the only variable part, so two cards sharing an id would share their text,
     * and every card needs a matching string entry. For the id "pageColor" this yields
     * "help.whatsNew.pageColor.title".
     */
    fun titleKey(card: WhatsNewCard): String = "help.whatsNew.${card.id}.title"

    /**
     * Shares its prefix with titleKey and differs only in the last segment, so renaming a card id
     * changes both keys together. For example, "structures" gives "help.whatsNew.structures.body".
     */
    fun bodyKey(card: WhatsNewCard): String = "help.whatsNew.${card.id}.body"
}
