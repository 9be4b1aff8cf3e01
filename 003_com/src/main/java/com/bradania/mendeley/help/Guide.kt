/*
 * Turns an in-app help request into a guide URL. siteLang maps a Locale to one of the guide's
 * language codes, langPath maps that code to a path segment, and url joins SITE, the segment, the
 * page path, the edition and platform query parameters and an optional anchor fragment. CONTRACT
 * lists the pages and anchors that may be linked, checked through isListed. GATES and
 * Offered.shows decide whether a gated page is offered for the device's entitlements. URL building
 * is separate from both checks: url accepts any slug and anchor without consulting CONTRACT or
 * GATES.
 */
package com.bradania.mendeley.help

import java.util.Locale

/**
 * Links from the app into the online guide: the listed pages and anchors, the
 * entitlement gates on some pages, and the URL builder.
 */
object Guide {

    const val LIVE = true

    /** Origin only, no trailing slash. */
    const val SITE = "https://guide-host.example"

    /**
     * Edition values go verbatim into the edition query parameter; url takes any string here, and
     * these are the named ones.
     */
    const val EDITION_MENDELEY = "mendeley"
    const val EDITION_ZOTERO = "zotero"

    /**
     * Platform values go verbatim into the platform query parameter, just as the edition values
     * do.
     */
    const val PLATFORM_WINDOWS = "windows"
    const val PLATFORM_MAC = "mac"
    const val PLATFORM_ANDROID = "android"
    const val PLATFORM_IPAD = "ipad"

    // Site language → URL path segment. A language not listed here gets no
    // segment, i.e. the untranslated URL.
    private val PATHS = mapOf(
        "ja" to "/ja", "zh-Hans" to "/zh-hans", "zh-Hant" to "/zh-hant", "ko" to "/ko",
        "de" to "/de", "fr" to "/fr", "es" to "/es", "it" to "/it", "pt" to "/pt",
        "nl" to "/nl", "sv" to "/sv", "da" to "/da", "no" to "/no", "pl" to "/pl",
        "ru" to "/ru", "tr" to "/tr", "id" to "/id", "hi" to "/hi", "ar" to "/ar",
    )

    /**
     * The guide pages (by slug) and, for each, the anchors that may be linked to.
     */
    val CONTRACT: Map<String, Set<String>> = mapOf(
        "getting-started" to setOf(
            "first-screen", "terms", "choose", "sample", "android-home", "statistics", "next",
        ),
        "accounts" to setOf(
            "sign-in", "manage", "add-account", "switch", "sign-out", "purchase", "problems",
        ),
        "trial-and-purchase" to setOf(
            "overview", "where", "trial", "buy", "restore", "other-accounts",
            "after-trial", "refund",
        ),
        "whats-new" to setOf("apple", "windows", "android"),
        "library" to setOf(
            "layout", "filter", "search", "open", "row-menu", "select", "organize",
        ),
        "library-sync" to setOf(
            "sync", "offline", "annotations", "differences",
        ),
        "downloads" to setOf(
            "download", "bulk", "offline", "remove", "notifications", "zotero-files",
        ),
        "add-pdf" to setOf("add", "duplicate", "other-ways", "zotero"),
        "local-pdf" to setOf("open", "reopen", "notes"),
        "webdav" to setOf(
            "what", "zotero-set-up", "zotero-open", "zotero-add", "groups",
            "mendeley-set-up", "mendeley-browse", "app-password", "privacy", "problems",
        ),
        "linked-files" to setOf(
            "what", "base-folder", "open", "locate", "notes", "problems",
        ),
        "watched-folder" to setOf("set-up", "when", "rename", "rename-file", "stop"),
        "reader" to setOf(
            "layout", "turn-pages", "zoom", "go-to-page", "page-flow", "outline",
            "bookmarks", "small-screens",
        ),
        "toolbar" to setOf("open", "reorder", "presets"),
        "reading-mode" to setOf(
            "open", "figures", "select", "view", "bookmarks", "menus", "handwriting",
            "problems", "formulas", "endnotes", "text-size", "structure",
        ),
        "translation" to setOf(
            "start", "languages", "reading", "tools", "intact", "math", "save",
            "own-key", "pc-host", "pc-client", "away", "away-device", "find-pc",
            "requirements",
        ),
        "two-panes" to setOf(
            "open", "other-paper", "active-pane", "arrangement", "reorder",
            "resize", "return", "limits",
        ),
        "open-papers" to setOf("open", "switch", "manage", "limit"),
        "figure-panel" to setOf("open", "choose", "zoom", "problems"),
        "citations" to setOf(
            "show", "card", "figures", "limits",
        ),
        "ocr" to setOf(
            "availability", "how", "highlight", "windows-settings", "windows-languages",
            "cache", "limits",
        ),
        "highlights" to setOf("text", "colors", "area", "hl-pen", "edit"),
        "sticky-notes" to setOf(
            "add", "edit", "multiple-panels", "highlight-notes", "find",
        ),
        "handwriting" to setOf(
            "start", "pen", "eraser", "apple-pencil", "stylus-only", "default", "sync",
        ),
        "zotero-annotations" to setOf(
            "where", "text", "image", "comments", "translate", "sync",
        ),
        "annotation-sync" to setOf(
            "auto", "sync-now", "status", "unsent", "conflicts",
            "new-version", "zotero-groups",
        ),
        "handwriting-sync" to setOf("where", "settings", "steps", "problems"),
        "history" to setOf("undo", "history", "restore"),
        "search" to setOf("in-paper", "library", "across-papers", "index"),
        "handwriting-search" to setOf("setup", "find", "scope", "windows-language"),
        "similar-passages" to setOf("find", "index", "multilingual", "notes"),
        "research-themes" to setOf(
            "open", "send", "outline", "export", "related-passages", "folder",
        ),
        "ai-organize" to setOf("run", "headings-only", "theme", "model"),
        "manuscript" to setOf(
            "open", "formats", "password", "notes",
        ),
        "copy-and-cite" to setOf("copy-with-page", "bibtex", "citation-key-format", "key"),
        "notes-folder" to setOf("setup", "files", "links", "themes", "problems"),
        "extract-figures-tables" to setOf(
            "one-paper", "one-figure", "batch", "output", "resolution",
            "complete-figures",
        ),
        "compare-sections" to setOf("make", "output", "notes"),
        "paper-cards" to setOf(
            "make", "table", "one-paper", "checked",
            "output", "zotero-notes", "devices", "auto", "model",
        ),
        "export" to setOf("export", "formats", "send-notes"),
        "archive" to setOf("export", "import", "one-paper", "move"),
        "icloud-backup" to setOf(
            "setup", "handwriting", "restore", "reading-status", "notes",
        ),
        "keyboard-shortcuts" to setOf(
            "see-list", "defaults", "change", "mouse-buttons", "android",
        ),
        "mouse" to setOf("right-click", "wheel", "side-buttons", "drag"),
        "touch-and-pen" to setOf(
            "gestures", "pencil", "stylus", "eink", "left-handed", "windows",
        ),
        "icons" to setOf(
            "in-app", "ipad-library", "ipad-reader", "ipad-reading-mode",
            "windows-library", "windows-reader", "windows-reading-mode",
            "android-library", "android-reader", "android-reading-mode", "compare",
        ),
        "settings" to setOf(
            "open", "ipad-mac", "windows", "android", "language", "appearance", "device-role",
        ),
        "ai-settings" to setOf(
            "where", "model", "own-key", "sent", "per-paper", "stop", "problems",
        ),
        "troubleshooting" to setOf(
            "missing-paper", "zotero-file", "annotations", "handwriting",
            "rebuild-index", "structure-cache", "sync-paused", "diagnostics", "contact",
        ),
        "updates" to setOf("notice", "required", "where", "whats-new"),
        "privacy" to setOf(
            "on-device", "mendeley-zotero", "bradania-server", "statistics", "own-key",
            "you-send", "policy",
        ),
        "faq" to setOf(
            "start-library", "cant-find-paper", "sync-library", "organize-library",
            "add-pdf", "pdf-without-signin", "file-not-synced", "webdav", "linked-files",
            "reading", "reading-mode", "reading-mode-handwriting", "two-panes",
            "switch-papers", "figure-beside-text", "citation", "scanned-pdf",
            "annotating", "highlights", "sticky-notes", "handwriting",
            "zotero-text-image", "handwriting-not-showing", "annotations-not-sent",
            "undo", "finding-writing", "search-all-papers", "search-handwriting",
            "research-themes", "manuscript", "copy-with-citation", "obsidian",
            "figures-tables-compare", "similar-passages",
            "data-purchase", "after-trial", "purchase-other-device",
            "move-backup", "several-accounts",
            "keyboard-shortcuts", "icons", "data", "contact", "device-role",
        ),
    )

    /**
     * Entitlement gates: a page listed in [GATES] is offered only when its
     * entitlement holds; every other page is always offered.
     */
    enum class Gate { TRANSLATION, AI, OWN_KEY }

    /**
     * Keys are CONTRACT slugs. A slug absent here is ungated, including one not in CONTRACT at
     * all. Two pages share Gate.AI, so a single flag switches both of them.
     */
    val GATES: Map<String, Gate> = mapOf(
        "translation" to Gate.TRANSLATION,
        "ai-organize" to Gate.AI,
        "paper-cards" to Gate.AI,
        "ai-settings" to Gate.OWN_KEY,
    )

    /** What the user's device offers. */
    data class Offered(
        val translation: Boolean = true,
        val ai: Boolean = true,
        val ownKey: Boolean = true,
    ) {
        // Looks up the slug's gate and returns the matching flag. For example, with Offered(ai =
        // false), shows("paper-cards") is false while shows("translation") stays true. The when
        // covers every Gate plus null, so adding a Gate value requires a new branch here.
        fun shows(slug: String): Boolean = when (GATES[slug]) {
            Gate.TRANSLATION -> translation
            Gate.AI -> ai
            Gate.OWN_KEY -> ownKey
            // No gate means the page is shown, whether or not the slug is a known page.
            null -> true
        }
        // All three flags default to true, so EVERYTHING shows every page.
        companion object { val EVERYTHING = Offered() }
    }

    /**
     * Whether [slug] is listed in [CONTRACT] and, for a non-null [anchor],
     * whether that anchor is listed for it. A null anchor asks about the page.
     */
    fun isListed(slug: String, anchor: String?): Boolean {
        // An unknown slug gives false even when anchor is null.
        val set = CONTRACT[slug] ?: return false
        // Anchor matching is exact and case-sensitive, and no page lists an empty anchor, so "" is
        // never listed.
        return anchor == null || anchor in set
    }

    /**
     * The guide URL for [slug] (null for the guide home), with [anchor] as the
     * fragment, in the reader's [siteLang] (see [siteLang]).
     */
    fun url(
        slug: String?,
        anchor: String?,
        siteLang: String?,
        edition: String,
        platform: String,
    ): String {
        // A null slug yields the guide home path; any other slug is inserted as given.
        val page = if (slug == null) "/guide/" else "/guide/$slug/"
        // This is empty for a null or unlisted language, so the URL falls back to the untranslated
        // path.
        val lang = langPath(siteLang)
        // The caller passes the anchor without '#', which is added here; a null anchor adds no
        // fragment.
        val frag = if (anchor != null) "#$anchor" else ""
        // The order is SITE, language segment, page, query, fragment. SITE has no trailing slash
        // and both the segment and the page begin with one, so no double slash appears. Example:
        // slug "reader", anchor "zoom", siteLang "de", edition "mendeley", platform "android"
        // gives SITE + "/de/guide/reader/?edition=mendeley&platform=android#zoom".
        return "$SITE$lang$page?edition=$edition&platform=$platform$frag"
    }

    /**
     * Keys are matched exactly, so "zh-Hans" resolves to "/zh-hans". A lower-case "zh-hans", an
     * unlisted "en" and null all yield the empty string.
     */
    fun langPath(siteLang: String?): String = siteLang?.let { PATHS[it] } ?: ""

    /** Convenience over [url] resolving the site language from [locale]. */
    fun url(slug: String?, anchor: String?, locale: Locale, edition: String, platform: String) =
        url(slug, anchor, siteLang(locale), edition, platform)

    /**
     * The guide's site language for [locale], or null when the guide has none,
     * meaning the untranslated URL. The legacy code "in" maps to Indonesian,
     * "nb" and "nn" to Norwegian, and Chinese resolves by script, then by region.
     */
    fun siteLang(locale: Locale): String? {
        // The language is lowercased before matching so that odd-cased codes still map. Java can
        // report Indonesian under the legacy code "in", which is why that code is renamed here.
        val base = when (locale.language.lowercase()) {
            "in" -> "id"
            "nb", "nn" -> "no"
            "zh" -> when {
                // Locale.script is empty when none is set, so the script tests come first and only
                // unscripted or other-scripted locales fall through. For example, zh-Hant-CN
                // resolves to zh-Hant because script wins over region. zh_TW with no script
                // reaches the region test and also gives zh-Hant, while plain zh gives zh-Hans.
                locale.script.equals("Hant", true) -> "zh-Hant"
                locale.script.equals("Hans", true) -> "zh-Hans"
                // Unscripted Chinese falls back by region.
                locale.country.uppercase() in setOf("TW", "HK", "MO") -> "zh-Hant"
                else -> "zh-Hans"
            }
            else -> locale.language.lowercase()
        }
        // Only codes that have a path segment are returned. For example, English gives "en", which
        // is not in PATHS, so the result is null. Every Chinese branch yields a listed code, so a
        // Chinese locale never returns null.
        return if (base in PATHS) base else null
    }
}
