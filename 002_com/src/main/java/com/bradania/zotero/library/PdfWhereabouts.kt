package com.bradania.zotero.library

import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroNotFoundException

/**
 * Where this paper's PDF lives and how to get it here: the opening guide's
 * substance. The ways offered are derived from what the failed attempt
 * established; the screen renders what is derived and nothing more.
 */
object PdfWhereabouts {
    /**
     * The situations that differ in what may be offered, each with the
     * failure cause it reports.
     */
    enum class Kind(val cause: Analytics.OpenFailureCause) {
        NO_PDF(Analytics.OpenFailureCause.NO_ATTACHMENT),
        NOT_IN_STORAGE(Analytics.OpenFailureCause.STORAGE),
        /**
         * This shares the STORAGE cause with NOT_IN_STORAGE, so both render the same desktop row
         * and take the WebDAV form from set_up_webdav.
         */
        NOT_ON_SERVER(Analytics.OpenFailureCause.STORAGE),
        WEBDAV_SETTINGS(Analytics.OpenFailureCause.WEBDAV),
        WEBDAV_PASSING(Analytics.OpenFailureCause.WEBDAV),
        WEBDAV_OTHER(Analytics.OpenFailureCause.WEBDAV),
        LINKED_NO_BASE(Analytics.OpenFailureCause.LINKED),
        LINKED_NOT_FOUND(Analytics.OpenFailureCause.LINKED),
        LINKED_NO_PERMISSION(Analytics.OpenFailureCause.LINKED),
        LINKED_UNREADABLE(Analytics.OpenFailureCause.LINKED),
        LOCAL(Analytics.OpenFailureCause.LOCAL),
        OTHER(Analytics.OpenFailureCause.OTHER),
    }

    /**
     * What the guide renders: the failure class and the choices, LATER
     * included.
     */
    data class Guide(
        val cause: Analytics.OpenFailureCause,
        val choices: List<Analytics.OpenGuideChoice>,
    ) {
        /** The choices that lead somewhere, without LATER. */
        val ways: List<Analytics.OpenGuideChoice> get() = choices.filter { it != Analytics.OpenGuideChoice.LATER }
    }

    /** A page on the doc shelf, optionally at an anchor. */
    data class Page(val slug: String, val anchor: String?)

    /** The guide's words, as i18n keys. */
    enum class Words(val key: String) {
        TITLE("library.where.title"),
        WEBDAV("library.where.webdav"),
        WEBDAV_DETAIL("library.where.webdav_detail"),
        DESKTOP("library.where.desktop"),
        DESKTOP_DETAIL("library.where.desktop_detail"),
        OPEN_LOCAL("library.where.open_local"),
        OPEN_LOCAL_DETAIL("library.where.open_local_detail"),
        ATTACH_DESKTOP("library.where.attach_desktop"),
        ATTACH_DESKTOP_DETAIL("library.where.attach_desktop_detail"),
        LATER("library.where.later"),
    }

    /** A row of the guide: its words and, where one helps, a doc page. */
    data class Row(
        val title: Words?,
        val detail: Words? = null,
        val guide: Page? = null,
    ) {
        /**
         * Null when the row has no title, as with the fix-line cures.
         */
        val titleKey: String? get() = title?.key
        val detailKey: String? get() = detail?.key
    }

    /**
     * This is the same key as Words.TITLE.key, for callers that need only the title.
     */
    val TITLE_KEY = Words.TITLE.key

    /**
     * The ways in, ordered as the right next move for the state.
     * `webDavLikely`: WebDAV would plausibly serve the file, so it leads when
     * the PDF is not in storage.
     */
    fun ways(kind: Kind, webDavLikely: Boolean): List<Analytics.OpenGuideChoice> =
        when (kind) {
            Kind.NO_PDF -> listOf(Analytics.OpenGuideChoice.OPEN_LOCAL, Analytics.OpenGuideChoice.DESKTOP)
            // WEBDAV goes first only when webDavLikely; otherwise the list starts at DESKTOP. For
            // example, with webDavLikely true the result is WEBDAV, DESKTOP, OPEN_LOCAL.
            Kind.NOT_IN_STORAGE ->
                (if (webDavLikely) listOf(Analytics.OpenGuideChoice.WEBDAV) else emptyList()) +
                    listOf(Analytics.OpenGuideChoice.DESKTOP, Analytics.OpenGuideChoice.OPEN_LOCAL)
            // When the file is not on the server, WebDAV is never offered, whatever the facts say.
            Kind.NOT_ON_SERVER -> listOf(Analytics.OpenGuideChoice.DESKTOP, Analytics.OpenGuideChoice.OPEN_LOCAL)
            Kind.WEBDAV_SETTINGS -> listOf(Analytics.OpenGuideChoice.SETTINGS)
            // Both kinds may clear up on their own, so trying again is the one way offered.
            Kind.WEBDAV_PASSING, Kind.LINKED_UNREADABLE -> listOf(Analytics.OpenGuideChoice.RETRY)
            // A missing base folder and a missing permission can both be cured by picking a
            // folder, and locating the file is the second way.
            Kind.LINKED_NO_BASE, Kind.LINKED_NO_PERMISSION ->
                listOf(Analytics.OpenGuideChoice.CHOOSE_FOLDER, Analytics.OpenGuideChoice.LOCATE)
            Kind.LINKED_NOT_FOUND -> listOf(Analytics.OpenGuideChoice.LOCATE)
            // These kinds offer no way in, so guide returns null for them.
            Kind.WEBDAV_OTHER, Kind.LOCAL, Kind.OTHER -> emptyList()
        }

    /**
     * The guide for a failure, or null when there is no way in. LATER always
     * closes the choices.
     */
    fun guide(
        kind: Kind,
        webDavLikely: Boolean = false,
    ): Guide? {
        // An empty ways list means no guide at all, so WEBDAV_OTHER, LOCAL and OTHER never show a
        // guide holding LATER alone.
        val choices = ways(kind, webDavLikely)
        if (choices.isEmpty()) return null
        // LATER is appended after the ways, so it is always the last choice and Guide.ways only
        // has to filter it out again.
        return Guide(kind.cause, choices + Analytics.OpenGuideChoice.LATER)
    }

    /**
     * The failure class of a fetch result. Null where there is nothing to
     * explain (ready, stopped). `notInStorage` tells a file missing from the
     * server apart from the rest.
     */
    fun kind(
        outcome: PaperFetch.Outcome,
        notInStorage: FileSyncFacts.NotInStorage? = null,
    ): Kind? =
        when (outcome) {
            PaperFetch.Outcome.NoPdf -> Kind.NO_PDF
            // Only the NOT_ON_SERVER fact splits this outcome off; null and every other fact fall
            // back to NOT_IN_STORAGE.
            PaperFetch.Outcome.NotInStorage ->
                if (notInStorage == FileSyncFacts.NotInStorage.NOT_ON_SERVER) Kind.NOT_ON_SERVER else Kind.NOT_IN_STORAGE
            PaperFetch.Outcome.LinkedNoBase -> Kind.LINKED_NO_BASE
            is PaperFetch.Outcome.LinkedNotFound -> Kind.LINKED_NOT_FOUND
            PaperFetch.Outcome.LinkedNoPermission -> Kind.LINKED_NO_PERMISSION
            is PaperFetch.Outcome.WebDavFailed -> webDav(outcome.error)
            is PaperFetch.Outcome.WebDavUnverified -> unverified(outcome.check)
            is PaperFetch.Outcome.Failed -> kind(outcome.error)
            // Ready and Stopped have nothing to explain, so kind returns null, and guide and cause
            // return null with it.
            PaperFetch.Outcome.Stopped, is PaperFetch.Outcome.Ready,
            -> null
        }

    /** The failure class of a thrown error. */
    fun kind(error: Throwable): Kind =
        when (error) {
            is ZoteroNotFoundException -> Kind.NOT_IN_STORAGE
            is LinkedFileException ->
                when (error.kind) {
                    LinkedFileException.Kind.NO_BASE -> Kind.LINKED_NO_BASE
                    LinkedFileException.Kind.NO_PERMISSION -> Kind.LINKED_NO_PERMISSION
                    // Missing or unsafe: both are a file that cannot be opened
                    // here.
                    LinkedFileException.Kind.NOT_FOUND, LinkedFileException.Kind.UNSAFE -> Kind.LINKED_NOT_FOUND
                    LinkedFileException.Kind.UNREADABLE -> Kind.LINKED_UNREADABLE
                }
            is WebDavError -> webDav(error)
            is WebDavNotVerified -> unverified(error.check)
            is WebDavNotConfigured -> Kind.WEBDAV_SETTINGS
            else -> Kind.OTHER
        }

    /**
     * Every WebDavError subtype is listed and there is no else, so a new subtype will not compile
     * until it is placed in one of these groups.
     */
    fun webDav(error: WebDavError): Kind =
        when (error) {
            // Fixable in the WebDAV settings.
            is WebDavError.Auth, is WebDavError.Forbidden, is WebDavError.NotDav,
            is WebDavError.DirMissing, is WebDavError.ParentMissing,
            is WebDavError.Tls,
            -> Kind.WEBDAV_SETTINGS
            // Passing trouble: trying again may work.
            is WebDavError.Unreachable, is WebDavError.RateLimited,
            is WebDavError.HashMismatch,
            -> Kind.WEBDAV_PASSING
            // A server error (5xx) may pass; anything else will not.
            is WebDavError.BadResponse ->
                if (error.code >= 500) Kind.WEBDAV_PASSING else Kind.WEBDAV_OTHER
            // Nothing you can do at the paper.
            is WebDavError.NotFound, is WebDavError.InsufficientStorage,
            is WebDavError.TooLarge, is WebDavError.InvalidZip,
            is WebDavError.FileNotInZip,
            -> Kind.WEBDAV_OTHER
        }

    /** A failed server check: only a passing error keeps its kind. */
    private fun unverified(check: ServerCheck.Result): Kind =
        when (check.error?.let { webDav(it) }) {
            // Only a passing error keeps its kind; a settings error, an other error and a null
            // error all end up as WEBDAV_SETTINGS, because an unverified server is sent to the
            // settings.
            Kind.WEBDAV_PASSING -> Kind.WEBDAV_PASSING
            // Everything else, no error included, points at the settings.
            else -> Kind.WEBDAV_SETTINGS
        }

    /**
     * Two facts, WEBDAV_HINT and WEBDAV_UNUSABLE, make WebDAV the likely path; null and any other
     * fact do not.
     */
    fun webDavLikely(notInStorage: FileSyncFacts.NotInStorage?): Boolean =
        notInStorage == FileSyncFacts.NotInStorage.WEBDAV_HINT ||
            notInStorage == FileSyncFacts.NotInStorage.WEBDAV_UNUSABLE

    /** The guide for a fetch result, or null when there is nothing to offer. */
    fun guide(
        outcome: PaperFetch.Outcome,
        notInStorage: FileSyncFacts.NotInStorage? = null,
    ): Guide? {
        val facts = storageFacts(outcome, notInStorage)
        // Only a not-in-storage outcome keeps its facts: storageFacts drops them for any other
        // outcome, so a stray hint cannot turn a NotInStorage reading into NOT_ON_SERVER or put
        // WEBDAV at the head of another kind's ways.
        return kind(outcome, facts)?.let { guide(it, webDavLikely(facts)) }
    }

    /** The failure cause of a fetch result, or null when there is none. */
    fun cause(
        outcome: PaperFetch.Outcome,
        notInStorage: FileSyncFacts.NotInStorage? = null,
    ): Analytics.OpenFailureCause? =
        kind(outcome, storageFacts(outcome, notInStorage))?.cause

    /** The not-in-storage facts count only for a not-in-storage outcome. */
    private fun storageFacts(
        outcome: PaperFetch.Outcome,
        notInStorage: FileSyncFacts.NotInStorage?,
    ): FileSyncFacts.NotInStorage? =
        notInStorage.takeIf { outcome == PaperFetch.Outcome.NotInStorage }

    /**
     * The choice a tapped fix line stands for, or null for a verb that is not
     * known.
     */
    fun choiceOfFix(
        wire: String,
        cause: Analytics.OpenFailureCause,
    ): Analytics.OpenGuideChoice? =
        when (wire) {
            "locate" -> Analytics.OpenGuideChoice.LOCATE
            "choose_folder" -> Analytics.OpenGuideChoice.CHOOSE_FOLDER
            "open_settings" -> Analytics.OpenGuideChoice.SETTINGS
            "set_up_webdav" -> webDavFormChoice(cause)
            "retry" -> Analytics.OpenGuideChoice.RETRY
            else -> null
        }

    /**
     * Where setting up WebDAV leads, by cause: the WebDAV form for a storage
     * failure, the settings otherwise.
     */
    fun webDavFormChoice(cause: Analytics.OpenFailureCause): Analytics.OpenGuideChoice =
        if (cause == Analytics.OpenFailureCause.STORAGE) Analytics.OpenGuideChoice.WEBDAV else Analytics.OpenGuideChoice.SETTINGS

    /**
     * The cause matters only for DESKTOP; every other choice maps to the same Row whatever the
     * cause.
     */
    fun row(
        choice: Analytics.OpenGuideChoice,
        cause: Analytics.OpenFailureCause,
    ): Row =
        when (choice) {
            // The WEBDAV row carries no doc page.
            Analytics.OpenGuideChoice.WEBDAV -> Row(Words.WEBDAV, Words.WEBDAV_DETAIL)
            // Without an attachment the desktop attaches one; otherwise it
            // gets the file down.
            Analytics.OpenGuideChoice.DESKTOP ->
                if (cause == Analytics.OpenFailureCause.NO_ATTACHMENT) {
                    // Without an attachment, the desktop row is about attaching a PDF, so it links
                    // the add-pdf page with no anchor.
                    Row(Words.ATTACH_DESKTOP, Words.ATTACH_DESKTOP_DETAIL, guide = Page("add-pdf", null))
                } else {
                    // Otherwise the desktop row is about getting the file down, so it links the
                    // downloads page at the zotero-files anchor.
                    Row(Words.DESKTOP, Words.DESKTOP_DETAIL, guide = Page("downloads", "zotero-files"))
                }
            Analytics.OpenGuideChoice.OPEN_LOCAL ->
                Row(Words.OPEN_LOCAL, Words.OPEN_LOCAL_DETAIL)
            // LATER has a title but no detail and no page.
            Analytics.OpenGuideChoice.LATER -> Row(Words.LATER)
            // Fix-line cures carry no words of their own.
            Analytics.OpenGuideChoice.CHOOSE_FOLDER,
            Analytics.OpenGuideChoice.LOCATE,
            Analytics.OpenGuideChoice.RETRY,
            Analytics.OpenGuideChoice.SETTINGS,
            -> Row(null)
        }

    /** A "why is this happening?" page for the causes that have one. */
    fun more(cause: Analytics.OpenFailureCause): Page? =
        when (cause) {
            Analytics.OpenFailureCause.LINKED -> Page("linked-files", "base-folder")
            // Only the LINKED and WEBDAV causes have a "why" page; all other causes get null.
            Analytics.OpenFailureCause.WEBDAV -> Page("webdav", "problems")
            Analytics.OpenFailureCause.STORAGE,
            Analytics.OpenFailureCause.NO_ATTACHMENT,
            Analytics.OpenFailureCause.LOCAL,
            Analytics.OpenFailureCause.OTHER,
            -> null
        }
}
