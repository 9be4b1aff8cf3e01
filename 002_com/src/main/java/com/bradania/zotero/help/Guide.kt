/*
 * Builds addresses of the online guide's pages from a page slug, an optional section anchor, a
 * site language, an edition and a platform. A Locale is first narrowed by siteLang to one of the
 * language codes in PATHS, or to null. langPath turns that code into a path prefix, which is empty
 * for English. url then joins the site, that prefix, the page path, the edition and platform query
 * and the anchor. CONTRACT lists every page slug with its section anchors, and isListed checks a
 * slug and anchor pair against it. Offered decides whether a page may be shown: pages in GATES
 * follow their own feature flag, and other pages depend on the library-account flag only when they
 * are listed in NEEDS_LIBRARY_ACCOUNT.
 */
package com.bradania.zotero.help

import com.bradania.zotero.util.ChineseScript
import java.util.Locale

/**
 * Addresses of the guide pages that the app's "Guide" buttons open, in the reader's edition,
 * platform and language.
 */
object Guide {

    const val LIVE = true

    /**
     * Every address from url starts with this value and is followed directly by a language prefix
     * such as "/ja" or by "/guide/", so it must not end in a slash or the joined path would
     * contain a double slash.
     */
    const val SITE = "https://guide-site.example"

    /**
     * Edition values are passed unchanged as the edition query parameter of each address; url
     * accepts any string here and does not check it against these two.
     */
    const val EDITION_ZOTERO = "zotero"
    const val EDITION_MENDELEY = "mendeley"

    /**
     * Platform values go unchanged into the platform query parameter, and, like the editions, url
     * does not check them against this list.
     */
    const val PLATFORM_ANDROID = "android"
    const val PLATFORM_IPAD = "ipad"
    const val PLATFORM_MAC = "mac"
    const val PLATFORM_WINDOWS = "windows"

    /**
     * The path prefixes of the languages the site serves a guide in.
     *
     * English is unprefixed, so a language missing here gets the English guide.
     */
    private val PATHS = mapOf(
        "ja" to "/ja",
        "zh-Hans" to "/zh-hans",
        "zh-Hant" to "/zh-hant",
        "ko" to "/ko",
        "de" to "/de",
        "fr" to "/fr",
        "es" to "/es",
        "it" to "/it",
        "pt" to "/pt",
        "nl" to "/nl",
        "sv" to "/sv",
        "da" to "/da",
        "no" to "/no",
        "pl" to "/pl",
        "ru" to "/ru",
        "tr" to "/tr",
        "id" to "/id",
        "hi" to "/hi",
        "ar" to "/ar",
    )

    /**
     * The path prefix for a site language; a language the site does not serve gets none,
     * which is the English guide.
     */
    fun langPath(siteLang: String?): String =
        PATHS[siteLang] ?: ""

    /**
     * The site's language code for [locale], or null when the site has no guide in that
     * language.
     */
    fun siteLang(locale: Locale): String? {
        // Some languages arrive under older or alternative codes.
        val code = when (locale.language.lowercase(Locale.ROOT)) {
            "in" -> "id"             // Indonesian, pre-ISO-639-1
            "nb", "nn" -> "no"       // the site ships one Norwegian guide for both
            "zh" -> if (ChineseScript.of(locale) == ChineseScript.HANT) "zh-Hant" else "zh-Hans"
            else -> locale.language.lowercase(Locale.ROOT)
        }
        // Only codes that are keys of PATHS survive, so the result is always usable by langPath.
        // For example, Locale("nb") maps to "no" and is kept, while Locale("en") stays "en", which
        // is not a key, and gives null. The null then becomes an empty prefix, which is the
        // English guide.
        return if (code in PATHS) code else null
    }

    /**
     * The address of a guide page, or of the guide's index when [slug] is null.
     */
    fun url(
        slug: String?,
        anchor: String?,
        siteLang: String?,
        edition: String,
        platform: String,
    ): String {
        // A null slug selects the index page "/guide/", and a given slug becomes its own directory
        // with a trailing slash. The slug is not checked against CONTRACT here; callers can use
        // isListed for that.
        val path = if (slug == null) "/guide/" else "/guide/$slug/"
        // A null or unserved siteLang yields "", so the English address has no language segment at
        // all.
        val lang = langPath(siteLang)
        // The fragment is built separately because it must come after the query string, and a null
        // anchor adds nothing.
        val section = anchor?.let { "#$it" } ?: ""
        // Worked example: slug "reader", anchor "zoom", siteLang "ja", edition "zotero" and
        // platform "android" give SITE + "/ja/guide/reader/?edition=zotero&platform=android#zoom".
        // With a null slug, a null anchor and a null siteLang the result is SITE +
        // "/guide/?edition=zotero&platform=android".
        return "$SITE$lang$path?edition=$edition&platform=$platform$section"
    }

    /**
     * Resolves the locale through siteLang and then builds the same address as the overload above.
     * A locale the site does not serve therefore silently falls back to the English page rather
     * than failing.
     */
    fun url(
        slug: String?,
        anchor: String?,
        locale: Locale,
        edition: String,
        platform: String,
    ): String = url(slug, anchor, siteLang(locale), edition, platform)

    /**
     * Every guide page by slug, with the anchors of its sections.
     */
    val CONTRACT: Map<String, Set<String>> = mapOf(
        "getting-started" to setOf(
            "first-screen", "terms", "choose", "sample", "android-home", "statistics", "next",
        ),

        "accounts" to setOf(
            "sign-in", "manage", "add-account", "switch", "sign-out", "purchase", "problems",
        ),

        "trial-and-purchase" to setOf(
            "overview", "where", "trial", "buy", "restore",
            "other-accounts", "after-trial", "refund",
        ),

        "whats-new" to setOf("apple", "windows", "android"),

        "library" to setOf(
            "layout", "filter", "search", "open", "row-menu", "select", "organize",
        ),
        "library-sync" to setOf("sync", "offline", "annotations", "differences"),
        "downloads" to setOf(
            "download", "bulk", "offline", "remove", "notifications", "zotero-files",
        ),

        "add-pdf" to setOf("add", "duplicate", "other-ways", "zotero"),

        "local-pdf" to setOf("open", "reopen", "notes"),

        "webdav" to setOf(
            "what", "zotero-set-up", "zotero-open", "zotero-add", "groups",
            "mendeley-set-up", "mendeley-browse", "app-password",
            "privacy", "problems",
        ),
        "linked-files" to setOf(
            "what", "base-folder", "open", "locate", "notes", "problems",
        ),

        "watched-folder" to setOf("set-up", "when", "rename", "rename-file", "stop"),

        "reader" to setOf(
            "layout", "turn-pages", "zoom", "go-to-page", "page-flow", "outline", "bookmarks",
            "small-screens",
        ),

        "toolbar" to setOf("open", "reorder", "presets"),

        "reading-mode" to setOf(
            "open", "figures", "select", "view", "bookmarks", "menus", "handwriting",
            "problems", "formulas", "endnotes", "text-size", "structure",
        ),

        "translation" to setOf(
            "start", "languages", "reading", "tools", "intact", "math", "save",
            "own-key", "pc-host", "pc-client", "away", "away-device", "find-pc", "requirements",
        ),

        "two-panes" to setOf(
            "open", "other-paper", "active-pane", "arrangement", "reorder", "resize", "return",
            "limits",
        ),
        "open-papers" to setOf("open", "switch", "manage", "limit"),

        "figure-panel" to setOf("open", "choose", "zoom", "problems", "structures"),

        "citations" to setOf("show", "card", "figures", "limits"),
        "ocr" to setOf(
            "availability", "how", "highlight", "windows-settings", "windows-languages",
            "cache", "limits",
        ),

        "highlights" to setOf(
            "text", "colors", "area", "hl-pen", "edit",
        ),
        "sticky-notes" to setOf("add", "edit", "multiple-panels", "highlight-notes", "find"),

        "handwriting" to setOf(
            "start", "pen", "eraser", "apple-pencil", "stylus-only", "default", "sync",
        ),
        "zotero-annotations" to setOf(
            "where", "text", "image", "comments", "translate", "sync",
        ),

        "annotation-sync" to setOf(
            "auto", "sync-now", "status", "unsent", "conflicts", "new-version", "zotero-groups",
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
        "manuscript" to setOf("open", "formats", "password", "notes"),
        "copy-and-cite" to setOf(
            "copy-with-page", "bibtex", "citation-key-format", "key",
        ),

        "notes-folder" to setOf("setup", "files", "links", "themes", "problems"),

        "extract-figures-tables" to setOf(
            "one-paper", "one-figure", "batch", "output", "resolution", "complete-figures",
        ),

        "compare-sections" to setOf("make", "output", "notes"),

        "paper-cards" to setOf(
            "make", "table", "one-paper", "checked", "output", "zotero-notes", "devices",
            "auto", "model",
        ),

        "export" to setOf("export", "formats", "send-notes"),
        "archive" to setOf("export", "import", "one-paper", "move"),

        "icloud-backup" to setOf("setup", "handwriting", "restore", "reading-status", "notes"),

        "keyboard-shortcuts" to setOf(
            "see-list", "defaults", "change", "mouse-buttons", "android",
        ),

        "mouse" to setOf("right-click", "wheel", "side-buttons", "drag"),

        "touch-and-pen" to setOf(
            "gestures", "pencil", "stylus", "eink", "left-handed", "windows",
        ),

        "icons" to setOf(
            "in-app",
            "ipad-library", "ipad-reader", "ipad-reading-mode",
            "windows-library", "windows-reader", "windows-reading-mode",
            "android-library", "android-reader", "android-reading-mode",
            "compare",
        ),

        "settings" to setOf(
            "open", "ipad-mac", "windows", "android", "language", "appearance", "device-role",
        ),

        "ai-settings" to setOf(
            "where", "model", "own-key", "sent", "per-paper", "stop", "problems",
        ),
        "ai-key" to setOf(
            "what", "cost", "openai", "gemini", "deepseek", "key-safety", "problems",
        ),

        "troubleshooting" to setOf(
            "missing-paper", "zotero-file", "annotations", "handwriting", "rebuild-index",
            "structure-cache", "sync-paused", "diagnostics", "contact",
        ),

        "updates" to setOf("notice", "required", "where", "whats-new"),

        "privacy" to setOf(
            "on-device", "mendeley-zotero", "bradania-server", "statistics", "own-key",
            "you-send", "policy",
        ),

        "faq" to setOf(
            "start-library", "cant-find-paper",
            "sync-library", "organize-library", "add-pdf", "pdf-without-signin",
            "file-not-synced", "webdav", "linked-files",
            "reading", "reading-mode", "reading-mode-handwriting", "two-panes",
            "switch-papers", "figure-beside-text", "citation", "scanned-pdf",
            "annotating",
            "highlights", "sticky-notes", "handwriting", "zotero-text-image",
            "handwriting-not-showing", "annotations-not-sent", "undo",
            "finding-writing", "search-all-papers", "search-handwriting", "research-themes",
            "manuscript", "copy-with-citation", "obsidian",
            "figures-tables-compare", "similar-passages",
            "data-purchase", "after-trial",
            "purchase-other-device", "move-backup", "several-accounts",
            "keyboard-shortcuts", "icons",
            "data", "contact",
            "device-role",
        ),
    )

    /// Whether [slug], and [anchor] within it when given, is a known guide address.
    fun isListed(slug: String, anchor: String?): Boolean =
        slug in CONTRACT && (anchor == null || anchor in CONTRACT[slug]!!)

    /// Which guide pages the features currently offered allow to be shown.
    data class Offered(
        val translation: Boolean = true,
        val ai: Boolean = true,
        val ownKey: Boolean = true,
        val libraryAccount: Boolean = true,
    ) {
        // Pages in GATES depend only on their feature flag and ignore libraryAccount, even when a
        // page is also listed in NEEDS_LIBRARY_ACCOUNT. With Offered(libraryAccount = false),
        // "webdav" is not gated and is listed in NEEDS_LIBRARY_ACCOUNT, so it is hidden, while
        // "reader" is shown. A slug missing from CONTRACT is treated like any ungated page and is
        // shown unless NEEDS_LIBRARY_ACCOUNT lists it.
        fun shows(slug: String): Boolean = when (GATES[slug]) {
            Gate.TRANSLATION -> translation
            Gate.AI -> ai
            // "ai-settings" and "ai-key" follow ownKey alone, so they can be shown while ai is
            // false, and hidden while ai is true.
            Gate.OWN_KEY -> ownKey
            // Ungated pages show unless they need a library account that is missing.
            null -> libraryAccount || slug !in NEEDS_LIBRARY_ACCOUNT
        }

        companion object {
            /**
             * All four flags keep their default of true, so shows returns true for every slug,
             * listed or not.
             */
            val EVERYTHING = Offered()
        }
    }

    /**
     * The when in shows covers each value of this enum plus null without an else branch. Adding a
     * value here therefore fails to compile until shows handles it, and every value also needs at
     * least one entry in GATES to have any effect.
     */
    enum class Gate { TRANSLATION, AI, OWN_KEY }

    /// Guide pages shown only when their feature is offered.
    val GATES: Map<String, Gate> = mapOf(
        "translation" to Gate.TRANSLATION,
        "ai-organize" to Gate.AI,
        "paper-cards" to Gate.AI,

        "ai-settings" to Gate.OWN_KEY,
        "ai-key" to Gate.OWN_KEY,
    )

    /// Guide pages that are only shown when a library account is available.
    val NEEDS_LIBRARY_ACCOUNT: Set<String> = setOf(
        "accounts", "library-sync", "downloads", "add-pdf", "webdav",
        "linked-files",
        "watched-folder", "zotero-annotations", "annotation-sync", "handwriting-sync",
    )
}
