package com.bradania.zotero.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.i18n.AppLanguage
import com.bradania.desktop.keys.KeyMap
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.WindowsSettings
import com.bradania.desktop.reader.FindTintColor
import com.bradania.desktop.reader.HideOption
import com.bradania.desktop.reader.ReaderSection
import com.bradania.desktop.reader.ReaderSectionOrder
import com.bradania.desktop.reader.ScrollDirection
import com.bradania.desktop.reader.ToolbarLayout
import com.bradania.desktop.reading.ReadingScale
import com.bradania.desktop.reading.ReadingTypeface
import com.bradania.desktop.translation.TranslationShareConsent
import com.bradania.desktop.ui.LegalTerms
import com.bradania.desktop.ui.SplitPreference
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.AnalyticsId
import com.bradania.zotero.rename.PaperFilenameDefaults
import com.bradania.zotero.rename.PaperRenameSettings
import com.bradania.zotero.sync.WatchFolderMode
import java.util.Locale
import java.util.UUID

/**
 * Persisted app settings + the install identity.
 */
object AppPrefs {
    private const val PREFS = "app"

    private lateinit var prefs: SharedPreferences

    /** Stable random id for this install, minted on first launch. */
    lateinit var installId: String
        /**
         * This is set once in init and read from disk on later launches. Reading it before init
         * throws.
         */
        private set

    /** The anonymous analytics identifier, read from and minted into these preferences.
     *  The mint is written with [commit], not `apply`, so it is on disk before it is used. */
    val analyticsId: String
        get() = AnalyticsId.readOrMint(
            read = { runCatching { prefs.getString(Keys.ANALYTICS_ID, null) }.getOrNull() },
            write = { id -> prefs.edit().putString(Keys.ANALYTICS_ID, id).commit() },
        )

    // Analytics sharing — default on.
    var analyticsSharing by singletonStateOf(true); private set

    // Whether the welcome screen has been completed.
    var welcomeDone by singletonStateOf(false); private set

    // Whether the welcome screen should open again at launch after setup.
    var welcomeLeftOpen by singletonStateOf(false); private set
    /**
     * The welcome screen shows until it is completed, and after that only if it was left open.
     */
    val welcomeAtLaunch: Boolean get() = !welcomeDone || welcomeLeftOpen

    // The terms version the user has accepted, stored as the version string rather than a boolean.
    var acceptedTermsVersion by singletonStateOf<String?>(null); private set

    /** Welcome completed and the current terms accepted. */
    val onboardingDone: Boolean get() = welcomeDone && termsAccepted

    /** Whether the *current* terms text has been accepted. */
    val termsAccepted: Boolean get() = LegalTerms.isCurrent(acceptedTermsVersion)

    /**
     * A fixed version string is recorded. Whether it counts as current is decided by
     * LegalTerms.isCurrent, so termsAccepted can become false again when that check changes.
     */
    fun acceptTerms() = updateAcceptedTermsVersion("2026-09-17")

    // Whether the library opens split by default.
    var splitByDefault by singletonStateOf(false); private set

    // What restoring the split brings back.
    var splitRestore by singletonStateOf(SplitRestore.REMEMBER_COMPANION); private set

    // How a shelf card is activated; defaults to the active pane.
    var shelfCardActivation by singletonStateOf(ShelfCardActivation.ACTIVE_PANE); private set

    // The reading-mode toolbar: order, enabled items and the items already known.
    var toolbarLayout by singletonStateOf(ToolbarLayout.factory); private set

    // Hide options in effect; defaults to all of them.
    var hideScope by singletonStateOf(HideOption.entries.toSet()); private set

    // Whether annotations stored in the file are shown.
    var showsFileAnnotations by singletonStateOf(true); private set

    // Reading text scale, stored as a multiplier.
    var readingTextScale by singletonStateOf(1.0f); private set

    // Reading face and line spacing.
    var readingTypeface by singletonStateOf(ReadingTypeface.DEFAULT); private set

    // Read Aloud speed, a multiplier.
    var readAloudRate by singletonStateOf(1.0f); private set

    // Whether the reading view splits the PDF page; off by default.
    var readingSplitPdf by singletonStateOf(false); private set

    // App language.
    var language by singletonStateOf(AppLanguage.SYSTEM); private set

    // App chrome appearance, SYSTEM = follow the OS.
    var appearance by singletonStateOf(Appearance.SYSTEM); private set
    // PDF page rendering: dark pages and the page colour.
    var darkPdfPages by singletonStateOf(false); private set
    var pageColor by singletonStateOf(PageColor.PAPER); private set

    /**
     * What the page renderers need, as one value.
     */
    val pdfPageLook: PdfPageLook get() = PdfPageLook(darkPdfPages, pageColor)
    // E-ink optimised mode. Until the user chooses, it follows whether the display is an e-ink panel.
    var einkOptimized by singletonStateOf(false); private set

    // Reading Mode's own chrome appearance, independent of app chrome.
    var readingAppearance by singletonStateOf(Appearance.SYSTEM); private set
    // Open the reader by default.
    var defaultOpenReading by singletonStateOf(false); private set
    // Whether ink syncs; on by default.
    var inkSyncEnabled by singletonStateOf(true); private set

    // Whether ink is on by default.
    var defaultInkOn by singletonStateOf(false); private set

    // Whether find is limited to stickies; off by default.
    var findStickyOnly by singletonStateOf(false); private set

    // Whether handwriting is searchable; on by default.
    var handwritingSearchEnabled by singletonStateOf(true); private set

    // The local OCR engine. On by default.
    var ocrEnabled by singletonStateOf(true); private set

    // Whether opening a new sticky panel leaves the previous one open.
    var stickyPanelMultiOpen by singletonStateOf(false); private set
    var scrollDirection: ScrollDirection by singletonStateOf(ScrollDirection.VERTICAL); private set

    // Library panel: open/closed, drawer width.
    var libraryPanelOpen by singletonStateOf(true); private set

    const val DEFAULT_LIBRARY_PANEL_WIDTH = 360.0f
    const val DEFAULT_FIGURE_DPI = 300

    // Figure-extract page rendering DPI, limited to the known choices.
    val FIGURE_DPI_CHOICES: List<Int> = listOf(150, 300, 600)
    /**
     * Updated only through updateFigureDpi, which keeps the value within FIGURE_DPI_CHOICES.
     */
    var figureDpi by singletonStateOf(DEFAULT_FIGURE_DPI); private set
    var libraryPanelWidth by singletonStateOf(DEFAULT_LIBRARY_PANEL_WIDTH); private set

    // Split-view direction: AUTO or a manual side-by-side / stacked choice.
    var splitPreference by singletonStateOf(SplitPreference.AUTO); private set
    // Find tint colour, red by default.
    var findTintColor by singletonStateOf(FindTintColor.RED); private set

    // Reading translation target; null when unset.
    var readingTranslationTarget by singletonStateOf<String?>(null); private set

    // The split pane fraction, kept within (0, 1).
    var paneSplitFraction by singletonStateOf(0.5f); private set

    // The Reading mode split share, kept within (0, 1).
    var readingSplitShare by singletonStateOf(0.42f); private set

    // Whether the Reading mode split panes are swapped.
    var readingSplitSwapped by singletonStateOf(false); private set

    // The Reader section order; [ReaderSectionOrder.normalize] is applied on update.
    var readerSectionOrder by singletonStateOf(ReaderSectionOrder.DEFAULT); private set
    var keyMap by singletonStateOf(KeyMap.factory); private set

    // Help: hints already seen, the "don't show help hints" switch, the last seen
    // What's-new release, and the launch count.
    var hintsSeen by singletonStateOf(emptySet<String>()); private set
    var hintsDisabled by singletonStateOf(false); private set
    var whatsNewLastSeen by singletonStateOf<Int?>(null); private set
    var launches by singletonStateOf(0); private set

    fun forgetDocuments(fileIds: Collection<String>) {
        // Intentionally a no-op.
    }

    // --- watch-folder import ------------------------
    var watchFolderMode by singletonStateOf(WatchFolderMode.IMPORT_ONLY); private set

    // The paper-file rename template, stored as the user typed it; blank means the
    // locale's default (see [renameTemplateOrDefault]).
    var renameTemplate by singletonStateOf(""); private set
    // Whether renaming may look identifiers up online; on by default.
    var renameNetworkLookup by singletonStateOf(true); private set
    // Restrict renamed files to ASCII.
    var renameAsciiOnly by singletonStateOf(false); private set

    /**
     * A blank template resolves at read time, so a change of device locale changes the effective
     * template without any write.
     */
    val renameTemplateOrDefault: String
        get() = renameTemplate.ifBlank { PaperFilenameDefaults.template(Locale.getDefault()) }

    val renameSettings: PaperRenameSettings
        get() = PaperRenameSettings(renameTemplateOrDefault, renameNetworkLookup, renameAsciiOnly)

    // The value lives in [TranslationShareConsent]; null means the question has not been answered.
    val translationShareUploadConsent: Boolean?
        get() = TranslationShareConsent.current

    /**
     * Storage and state live in TranslationShareConsent. This object neither caches nor persists
     * the value.
     */
    fun updateTranslationShareUploadConsent(value: Boolean) {
        TranslationShareConsent.update(value)
    }

    // The saved window frame, or null when none was stored. Read after [init].
    val windowBounds: WindowBounds?
        get() = prefs.getString(Keys.WINDOW_BOUNDS, null)?.let { WindowBounds.parse(it) }

    /** Load the settings and the install identity. Idempotent. */
    fun init(context: Context) {
        // Without this guard a second call would reload every field from disk. That would discard
        // in-memory values set with persist = false, such as drag widths and split fractions. Most
        // update functions use the lateinit prefs directly, so they must not run before this; only
        // the handwriting, OCR and key-map updates check for it.
        if (::prefs.isInitialized) return
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The new id is written with commit, not apply, so it is on disk before anything reads
        // installId. A second launch then finds it and never mints another.
        installId = prefs.getString(Keys.INSTALL_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(Keys.INSTALL_ID, it).commit()
        }
        analyticsSharing = prefs.getBoolean(Keys.ANALYTICS_SHARING, true)
        welcomeDone = prefs.getBoolean(Keys.ONBOARDING_DONE, false)
        welcomeLeftOpen = prefs.getBoolean(Keys.WELCOME_LEFT_OPEN, false)
        acceptedTermsVersion = prefs.getString(Keys.ACCEPTED_TERMS_VERSION, null)
        splitByDefault = readSplitByDefault(prefs)
        splitRestore = enumOr(prefs.getString(Keys.SPLIT_RESTORE, null), SplitRestore.REMEMBER_COMPANION)
        shelfCardActivation = enumOr(prefs.getString(Keys.SHELF_CARD_ACTIVATION, null), ShelfCardActivation.ACTIVE_PANE)
        toolbarLayout = ToolbarLayout.decode(
            prefs.getString(Keys.TOOLBAR_ORDER, null),
            prefs.getString(Keys.TOOLBAR_ENABLED, null),
            prefs.getString(Keys.TOOLBAR_KNOWN, null),
        )
        hideScope = HideOption.decode(prefs.getString(Keys.HIDE_SCOPE, null))
        showsFileAnnotations = prefs.getBoolean(Keys.SHOWS_FILE_ANNOTATIONS, true)
        readingTextScale = prefs.getFloat(Keys.READING_TEXT_SCALE, 1.0f)
        // One-shot migration of a stored scale to the relative form; the marker makes it run once.
        if (!prefs.getBoolean(Keys.READING_TEXT_SCALE_RELATIVE, false)) {
            // The marker and the migrated scale go through one editor and one apply, so they land
            // together. A stored scale is never marked done without also being converted.
            val migratedOnce = prefs.edit().putBoolean(Keys.READING_TEXT_SCALE_RELATIVE, true)
            if (prefs.contains(Keys.READING_TEXT_SCALE)) {
                // This reads the current OS text scale factor at migration time, so the result
                // depends on the display settings in effect on that first launch.
                readingTextScale = ReadingScale.migrated(readingTextScale, WindowsSettings.textScaleFactor())
                migratedOnce.putFloat(Keys.READING_TEXT_SCALE, readingTextScale)
            }
            migratedOnce.apply()
        }
        readingTypeface = ReadingTypeface(
            enumOr(prefs.getString(Keys.READING_TYPEFACE, null), ReadingTypeface.Family.STANDARD),
            enumOr(prefs.getString(Keys.READING_LINE_SPACING, null), ReadingTypeface.LineSpacing.STANDARD),
        )
        readAloudRate = prefs.getFloat(Keys.READ_ALOUD_RATE, 1.0f)
        readingSplitPdf = prefs.getBoolean(Keys.READING_SPLIT_PDF, false)
        language = readLanguage(prefs)
        appearance = enumOr(prefs.getString(Keys.APPEARANCE, null), Appearance.SYSTEM)
        darkPdfPages = prefs.getBoolean(Keys.DARK_PDF_PAGES, false)
        pageColor = PageColor.fromRaw(prefs.getString(Keys.PAGE_COLOR, null))
        // contains() separates "never chosen" from a stored false. Once the user toggles the
        // setting, the hardware check no longer decides it.
        einkOptimized = if (prefs.contains(Keys.EINK_OPTIMIZED)) {
            // the user has chosen
            prefs.getBoolean(Keys.EINK_OPTIMIZED, false)
        } else {
            // until then, follow the hardware
            DesktopPlatform.isEinkPanel()
        }
        readingAppearance = enumOr(prefs.getString(Keys.READING_APPEARANCE, null), Appearance.SYSTEM)
        defaultOpenReading = prefs.getBoolean(Keys.DEFAULT_OPEN_READING, false)
        inkSyncEnabled = prefs.getBoolean(Keys.INK_SYNC_ENABLED, true)
        defaultInkOn = prefs.getBoolean(Keys.INK_ENABLED, false)
        findStickyOnly = prefs.getBoolean(Keys.FIND_STICKY_ONLY, false)
        handwritingSearchEnabled = prefs.getBoolean(Keys.HANDWRITING_SEARCH, true)
        stickyPanelMultiOpen = prefs.getBoolean(Keys.STICKY_PANEL_MULTI_OPEN, false)
        ocrEnabled = prefs.getBoolean(Keys.OCR_ENABLED, true)
        scrollDirection = ScrollDirection.decode(prefs.getString(Keys.SCROLL_DIRECTION, null))
        // Defaults: panel open, 360 wide.
        libraryPanelOpen = prefs.getBoolean(Keys.LIBRARY_PANEL_OPEN, true)
        // Validated, not trusted: a DPI outside the known set, or a non-finite /
        // non-positive width, snaps back to its default.
        val storedDpi = prefs.getInt(Keys.FIGURE_DPI, DEFAULT_FIGURE_DPI)
        // For example, a stored 200 is not among 150, 300 and 600, so it is read as 300. The
        // stored value stays on disk until the next update.
        figureDpi = if (storedDpi in FIGURE_DPI_CHOICES) storedDpi else DEFAULT_FIGURE_DPI
        val storedWidth = prefs.getFloat(Keys.LIBRARY_PANEL_WIDTH, DEFAULT_LIBRARY_PANEL_WIDTH)
        // A NaN or infinite width fails isFinite() and falls back to 360. For example, a stored -1
        // also falls back.
        libraryPanelWidth = if (storedWidth.isFinite() && storedWidth > 0f) {
            storedWidth
        } else {
            DEFAULT_LIBRARY_PANEL_WIDTH
        }
        splitPreference = enumOr(prefs.getString(Keys.SPLIT_DIRECTION, null), SplitPreference.AUTO)
        findTintColor = enumOr(prefs.getString(Keys.FIND_TINT_COLOR, null), FindTintColor.RED)
        readingTranslationTarget = prefs.getString(Keys.READING_TRANSLATION_TARGET, null)
        // The values go through share(), so 0, 1 or NaN on disk fall back to 0.5 and 0.42.
        paneSplitFraction = share(Keys.PANE_SPLIT_FRACTION, 0.5f)
        readingSplitShare = share(Keys.READING_SPLIT_SHARE, 0.42f)
        readingSplitSwapped = prefs.getBoolean(Keys.READING_SPLIT_SWAPPED, false)
        readerSectionOrder = ReaderSectionOrder.decode(prefs.getString(Keys.READER_SECTION_ORDER, null))
        keyMap = KeyMap.decode(prefs.getString(Keys.KEY_BINDINGS, null))
        watchFolderMode = WatchFolderMode.fromRawValue(prefs.getString(Keys.WATCH_FOLDER_MODE, null))
        // These three keys are literals rather than Keys constants. They must match the writes in
        // updateRenameTemplate, updateRenameNetworkLookup and updateRenameAsciiOnly exactly.
        renameTemplate = prefs.getString("bradania.rename.template", null) ?: ""
        renameNetworkLookup = prefs.getBoolean("bradania.rename.networkLookup", true)
        renameAsciiOnly = prefs.getBoolean("bradania.rename.asciiOnly", false)
        // The set is copied because the set returned by getStringSet must not be modified. A
        // missing key yields an empty set.
        hintsSeen = prefs.getStringSet(Keys.HINTS_SEEN, null)?.toSet() ?: emptySet()
        hintsDisabled = prefs.getBoolean(Keys.HINTS_DISABLED, false)
        // -1 stands for "never seen" because getInt cannot return null. A negative value written
        // by updateWhatsNewLastSeen would therefore read back as null.
        val storedWhatsNew = prefs.getInt(Keys.WHATS_NEW_LAST_SEEN, -1)
        whatsNewLastSeen = if (storedWhatsNew >= 0) storedWhatsNew else null
        launches = prefs.getInt(Keys.LAUNCHES, 0)
    }

    fun updateReadingTranslationTarget(value: String?) {
        readingTranslationTarget = value
        prefs.edit().apply {
            // Null removes the key, so the next init reads null rather than an empty string.
            if (value == null) remove(Keys.READING_TRANSLATION_TARGET) else putString(Keys.READING_TRANSLATION_TARGET, value)
        }.apply()
    }

    /**
     * The keys set replaces the stored set entirely; it is not merged with it.
     */
    fun updateHintsSeen(keys: Set<String>) { hintsSeen = keys; prefs.edit().putStringSet(Keys.HINTS_SEEN, keys).apply() }
    fun updateHintsDisabled(value: Boolean) { hintsDisabled = value; prefs.edit().putBoolean(Keys.HINTS_DISABLED, value).apply() }
    fun updateWhatsNewLastSeen(release: Int) { whatsNewLastSeen = release; prefs.edit().putInt(Keys.WHATS_NEW_LAST_SEEN, release).apply() }
    /**
     * The count is incremented in memory first, then the new total is written, so each call adds
     * exactly one.
     */
    fun noteLaunch() { launches += 1; prefs.edit().putInt(Keys.LAUNCHES, launches).apply() }

    /** A stored share that is not finite or not strictly between 0 and 1 falls back to the default. */
    private fun share(key: String, fallback: Float) =
        prefs.getFloat(key, fallback).let { if (it.isFinite() && it > 0f && it < 1f) it else fallback }

    /** A stored name that is unknown, or one never written, yields the fallback rather than a crash. */
    private inline fun <reified E : Enum<E>> enumOr(stored: String?, fallback: E): E =
        stored?.let { runCatching { enumValueOf<E>(it) }.getOrNull() } ?: fallback

    /** Default off. */
    internal fun readSplitByDefault(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(Keys.SPLIT_DEFAULT, false)

    /**
     * The preferences are passed in, so this can be given any SharedPreferences. A tag fromTag
     * does not recognise is left to that function.
     */
    internal fun readLanguage(prefs: SharedPreferences): AppLanguage =
        AppLanguage.fromTag(prefs.getString(Keys.LANGUAGE, null))

    fun updateLanguage(value: AppLanguage) {
        // Only the language part of the tag is reported, for example "pt" for "pt-BR".
        if (value != language) Analytics.settingChanged(Analytics.Setting.APP_LANGUAGE, value.tag.substringBefore('-'))
        language = value
        prefs.edit().putString(Keys.LANGUAGE, value.tag).apply()
    }

    fun updateAppearance(value: Appearance) {
        if (value != appearance) Analytics.settingChanged(Analytics.Setting.APPEARANCE, value.name.lowercase())
        appearance = value
        prefs.edit().putString(Keys.APPEARANCE, value.name).apply()
    }

    fun updateDarkPdfPages(value: Boolean) {
        if (value != darkPdfPages) Analytics.settingChanged(Analytics.Setting.PDF_DARK, value)
        darkPdfPages = value
        prefs.edit().putBoolean(Keys.DARK_PDF_PAGES, value).apply()
    }

    fun updatePageColor(value: PageColor) {
        // An unchanged colour returns here, so nothing is reported or written.
        if (value == pageColor) return
        // When changeWord gives null, no event is sent, but the colour is still stored.
        value.changeWord(pageColor)?.let { Analytics.settingChanged(Analytics.Setting.PAGE_COLOR, it) }
        pageColor = value
        prefs.edit().putString(Keys.PAGE_COLOR, value.rawValue).apply()
    }

    fun updateEinkOptimized(value: Boolean) {
        if (value != einkOptimized) Analytics.settingChanged(Analytics.Setting.EINK, value)
        einkOptimized = value
        prefs.edit().putBoolean(Keys.EINK_OPTIMIZED, value).apply()
    }

    fun updateReadingAppearance(value: Appearance) {
        if (value != readingAppearance) Analytics.settingChanged(Analytics.Setting.READING_THEME, value.name.lowercase())
        readingAppearance = value
        prefs.edit().putString(Keys.READING_APPEARANCE, value.name).apply()
    }

    fun updateDefaultOpenReading(value: Boolean) {
        defaultOpenReading = value
        prefs.edit().putBoolean(Keys.DEFAULT_OPEN_READING, value).apply()
    }

    fun updateInkSyncEnabled(value: Boolean) {
        inkSyncEnabled = value
        prefs.edit().putBoolean(Keys.INK_SYNC_ENABLED, value).apply()
    }

    fun updateDefaultInkOn(value: Boolean) {
        defaultInkOn = value
        prefs.edit().putBoolean(Keys.INK_ENABLED, value).apply()
    }

    fun updateFindStickyOnly(value: Boolean) {
        findStickyOnly = value
        prefs.edit().putBoolean(Keys.FIND_STICKY_ONLY, value).apply()
    }

    fun updateHandwritingSearchEnabled(value: Boolean) {
        if (value != handwritingSearchEnabled) {
            Analytics.settingChanged(Analytics.Setting.HANDWRITING_SEARCH, value)
        }
        handwritingSearchEnabled = value
        if (::prefs.isInitialized) prefs.edit().putBoolean(Keys.HANDWRITING_SEARCH, value).apply()
    }

    fun updateOcrEnabled(value: Boolean) {
        ocrEnabled = value
        if (::prefs.isInitialized) {
            prefs.edit().putBoolean(Keys.OCR_ENABLED, value).apply()
        }
    }

    fun updateStickyPanelMultiOpen(value: Boolean) {
        stickyPanelMultiOpen = value
        prefs.edit().putBoolean(Keys.STICKY_PANEL_MULTI_OPEN, value).apply()
    }

    fun updateScrollDirection(direction: ScrollDirection) {
        if (direction != scrollDirection) Analytics.settingChanged(Analytics.Setting.SCROLL_MODE, direction.name.lowercase())
        scrollDirection = direction
        prefs.edit().putString(Keys.SCROLL_DIRECTION, direction.name).apply()
    }

    fun updateAnalyticsSharing(enabled: Boolean) {
        analyticsSharing = enabled
        prefs.edit().putBoolean(Keys.ANALYTICS_SHARING, enabled).apply()
    }

    fun markOnboardingDone() {
        welcomeDone = true
        prefs.edit().putBoolean(Keys.ONBOARDING_DONE, true).apply()
    }

    fun updateWelcomeLeftOpen(value: Boolean) {
        // Setting the same value again writes nothing.
        if (value == welcomeLeftOpen) return
        welcomeLeftOpen = value
        prefs.edit().putBoolean(Keys.WELCOME_LEFT_OPEN, value).apply()
    }

    fun updateAcceptedTermsVersion(version: String) {
        acceptedTermsVersion = version
        prefs.edit().putString(Keys.ACCEPTED_TERMS_VERSION, version).apply()
    }

    fun updateSplitByDefault(enabled: Boolean) {
        // The boolean is reported as a layout word, "dual" or "single".
        if (enabled != splitByDefault) Analytics.settingChanged(Analytics.Setting.DEFAULT_LAYOUT, if (enabled) "dual" else "single")
        splitByDefault = enabled
        prefs.edit().putBoolean(Keys.SPLIT_DEFAULT, enabled).apply()
    }

    fun updateSplitRestore(mode: SplitRestore) {
        splitRestore = mode
        prefs.edit().putString(Keys.SPLIT_RESTORE, mode.name).apply()
    }

    fun updateShelfCardActivation(value: ShelfCardActivation) {
        shelfCardActivation = value
        prefs.edit().putString(Keys.SHELF_CARD_ACTIVATION, value.name).apply()
    }

    fun updateToolbarLayout(layout: ToolbarLayout) {
        toolbarLayout = layout
        prefs.edit()
            .putString(Keys.TOOLBAR_ORDER, layout.encodeOrder())
            .putString(Keys.TOOLBAR_ENABLED, layout.encodeEnabled())
            .putString(Keys.TOOLBAR_KNOWN, layout.encodeKnown())
            .apply()
    }

    fun updateHideScope(scope: Set<HideOption>) {
        hideScope = scope
        prefs.edit().putString(Keys.HIDE_SCOPE, HideOption.encode(scope)).apply()
    }

    fun updateShowsFileAnnotations(value: Boolean) {
        showsFileAnnotations = value
        prefs.edit().putBoolean(Keys.SHOWS_FILE_ANNOTATIONS, value).apply()
    }

    // Reading Mode resume page, per document id. Empty ids and non-positive pages are not stored.
    fun readingResumePage(documentId: String): Int? {
        if (documentId.isEmpty()) return null
        // 0 is both the default for a missing key and a rejected page, so it reads as null. Each
        // document gets its own key: the prefix followed by documentId.
        return prefs.getInt(Keys.READING_RESUME_PAGE_PREFIX + documentId, 0).takeIf { it > 0 }
    }

    fun updateReadingResumePage(documentId: String, page: Int) {
        // Invalid input is ignored silently, leaving any earlier page in place.
        if (documentId.isEmpty() || page <= 0) return
        prefs.edit().putInt(Keys.READING_RESUME_PAGE_PREFIX + documentId, page).apply()
    }

    fun updateReadingTextScale(scale: Float) {
        // An event is sent only when the scale crosses into another band. Small steps within one
        // band are stored but not reported.
        if (Analytics.fontSizeBand(scale) != Analytics.fontSizeBand(readingTextScale)) {
            Analytics.settingChanged(Analytics.Setting.READING_FONT_SIZE, Analytics.fontSizeBand(scale))
        }
        readingTextScale = scale
        prefs.edit().putFloat(Keys.READING_TEXT_SCALE, scale).apply()
    }

    fun updateReadingTypeface(typeface: ReadingTypeface) {
        readingTypeface = typeface
        prefs.edit()
            .putString(Keys.READING_TYPEFACE, typeface.family.name)
            .putString(Keys.READING_LINE_SPACING, typeface.lineSpacing.name)
            .apply()
    }

    fun updateReadAloudRate(rate: Float) {
        readAloudRate = rate
        prefs.edit().putFloat(Keys.READ_ALOUD_RATE, rate).apply()
    }

    fun updateReadingSplitPdf(enabled: Boolean) {
        readingSplitPdf = enabled
        prefs.edit().putBoolean(Keys.READING_SPLIT_PDF, enabled).apply()
    }

    fun updateFigureDpi(dpi: Int) {
        // An out-of-range dpi is stored as 300, not rejected, so the stored value is always one of
        // the choices.
        val clamped = if (dpi in FIGURE_DPI_CHOICES) dpi else DEFAULT_FIGURE_DPI
        figureDpi = clamped
        prefs.edit().putInt(Keys.FIGURE_DPI, clamped).apply()
    }

    fun updateLibraryPanelOpen(open: Boolean) {
        libraryPanelOpen = open
        prefs.edit().putBoolean(Keys.LIBRARY_PANEL_OPEN, open).apply()
    }

    fun updateLibraryPanelWidth(width: Float, persist: Boolean = true) {
        // With persist = false, the in-memory width stays unvalidated until the next load, which
        // applies the finite and positive check.
        libraryPanelWidth = width
        // With persist = false only the in-memory value changes, e.g. for intermediate drag values.
        if (persist) prefs.edit().putFloat(Keys.LIBRARY_PANEL_WIDTH, width).apply()
    }

    fun updateFindTintColor(value: FindTintColor) {
        findTintColor = value
        prefs.edit().putString(Keys.FIND_TINT_COLOR, value.name).apply()
    }

    fun updateSplitPreference(value: SplitPreference) {
        // The analytics words differ from the enum names. SIDE_BY_SIDE is reported as "horizontal"
        // and STACKED as "vertical".
        if (value != splitPreference) Analytics.settingChanged(Analytics.Setting.SPLIT_DIRECTION, when (value) {
            SplitPreference.AUTO -> "auto"
            SplitPreference.SIDE_BY_SIDE -> "horizontal"
            SplitPreference.STACKED -> "vertical"
        })
        splitPreference = value
        prefs.edit().putString(Keys.SPLIT_DIRECTION, value.name).apply()
    }

    fun updatePaneSplitFraction(fraction: Float, persist: Boolean = true) {
        paneSplitFraction = fraction
        if (persist) prefs.edit().putFloat(Keys.PANE_SPLIT_FRACTION, fraction).apply()
    }

    fun updateReadingSplitShare(share: Float, persist: Boolean = true) {
        readingSplitShare = share
        if (persist) prefs.edit().putFloat(Keys.READING_SPLIT_SHARE, share).apply()
    }

    fun updateReadingSplitSwapped(swapped: Boolean) {
        readingSplitSwapped = swapped
        prefs.edit().putBoolean(Keys.READING_SPLIT_SWAPPED, swapped).apply()
    }

    fun updateReaderSectionOrder(order: List<ReaderSection>) {
        val normalized = ReaderSectionOrder.normalize(order)
        readerSectionOrder = normalized
        prefs.edit().putString(Keys.READER_SECTION_ORDER, ReaderSectionOrder.encode(normalized)).apply()
    }

    fun updateKeyMap(map: KeyMap) {
        keyMap = map
        // May be called before init; keep the in-memory choice without writing it.
        if (!::prefs.isInitialized) return
        // An empty encoding removes the key instead of storing "". init then passes null to
        // KeyMap.decode, the same as a fresh install.
        val encoded = map.encode()
        prefs.edit().apply {
            if (encoded.isEmpty()) remove(Keys.KEY_BINDINGS) else putString(Keys.KEY_BINDINGS, encoded)
        }.apply()
    }

    fun updateWatchFolderMode(value: WatchFolderMode) {
        if (value != watchFolderMode) Analytics.settingChanged(Analytics.Setting.WATCH_FOLDER_MODE, value.rawValue)
        watchFolderMode = value
        prefs.edit().putString(Keys.WATCH_FOLDER_MODE, value.rawValue).apply()
    }

    fun updateRenameTemplate(value: String) {
        // The template is trimmed before it is compared and stored, so "  x " and "x" count as the
        // same template.
        val normalized = value.trim()
        if (normalized != renameTemplate) {
            // Never the text: only whether a custom template is set is reported.
            val shared = when {
                normalized.isEmpty() -> "default"
                normalized != PaperFilenameDefaults.template(Locale.getDefault()) -> "custom"
                else -> "default"
            }
            Analytics.settingChanged(Analytics.Setting.RENAME_TEMPLATE, shared)
        }
        renameTemplate = normalized
        prefs.edit().putString("bradania.rename.template", normalized).apply()
    }

    fun updateRenameNetworkLookup(value: Boolean) {
        renameNetworkLookup = value
        prefs.edit().putBoolean("bradania.rename.networkLookup", value).apply()
    }

    fun updateRenameAsciiOnly(value: Boolean) {
        renameAsciiOnly = value
        prefs.edit().putBoolean("bradania.rename.asciiOnly", value).apply()
    }

    /**
     * Only the disk copy is updated; windowBounds picks the value up on its next read.
     */
    fun updateWindowBounds(bounds: WindowBounds) {
        prefs.edit().putString(Keys.WINDOW_BOUNDS, bounds.encode()).apply()
    }

    /**
     * These strings are the keys on disk. Renaming one makes existing installs fall back to its
     * default.
     */
    private object Keys {
        const val INSTALL_ID = "install_id"
        const val ANALYTICS_ID = "analytics_id"                // the anonymous analytics id
        const val ANALYTICS_SHARING = "analytics_sharing"      // share anonymous analytics (on)
        const val ONBOARDING_DONE = "onboarding_done"          // welcome completed
        const val WELCOME_LEFT_OPEN = "onboarding_welcome_left_open"
        // The terms version the user accepted, not a boolean. See [acceptedTermsVersion].
        const val ACCEPTED_TERMS_VERSION = "accepted_terms_version"
        const val SPLIT_DEFAULT = "desktop.split_default"
        const val SPLIT_RESTORE = "desktop.split_restore"
        const val TOOLBAR_ORDER = "desktop.toolbar_order"
        const val TOOLBAR_ENABLED = "desktop.toolbar_enabled"
        const val TOOLBAR_KNOWN = "desktop.toolbar_known"
        const val HIDE_SCOPE = "desktop.hide_scope"
        const val SHOWS_FILE_ANNOTATIONS = "bradania.showsFileAnnotations"
        const val READING_TEXT_SCALE = "desktop.reading_text_scale"
        /**
         * The document id is appended to this prefix, so every document adds its own key.
         */
        const val READING_RESUME_PAGE_PREFIX = "scholar.readingModeResumePage."
        // The one-shot relative-scale migration marker.
        const val READING_TEXT_SCALE_RELATIVE = "desktop.reading_text_scale_relative"
        const val READING_TYPEFACE = "desktop.reading_typeface"
        const val READING_LINE_SPACING = "desktop.reading_line_spacing"
        const val READ_ALOUD_RATE = "desktop.read_aloud_rate"
        const val READING_SPLIT_PDF = "desktop.reading_split_pdf"
        const val LANGUAGE = "desktop.language"
        const val APPEARANCE = "appearance"
        const val DARK_PDF_PAGES = "darkPdfPages"
        const val PAGE_COLOR = "pageColor"
        const val EINK_OPTIMIZED = "einkOptimized"
        const val READING_APPEARANCE = "readingAppearance"
        const val DEFAULT_OPEN_READING = "defaultOpenReading"
        const val INK_SYNC_ENABLED = "inkSyncEnabled"
        const val INK_ENABLED = "inkEnabled"
        const val FIND_STICKY_ONLY = "findStickyOnly"
        const val HANDWRITING_SEARCH = "scholar.handwritingSearchEnabled"
        const val STICKY_PANEL_MULTI_OPEN = "desktop.sticky_panel_multi_open"
        const val SCROLL_DIRECTION = "desktop.scroll_direction"
        const val SHELF_CARD_ACTIVATION = "shelfCardActivation"
        const val OCR_ENABLED = "desktop.ocr_enabled"
        const val WINDOW_BOUNDS = "desktop.window_bounds"      // see [windowBounds]
        const val LIBRARY_PANEL_OPEN = "desktop.library_panel_open"
        const val LIBRARY_PANEL_WIDTH = "desktop.library_panel_width"
        const val SPLIT_DIRECTION = "desktop.split_direction"          // AUTO / SIDE_BY_SIDE / STACKED
        const val FIND_TINT_COLOR = "desktop.find_tint_color"
        const val READING_TRANSLATION_TARGET = "reading_translation_target"
        const val PANE_SPLIT_FRACTION = "desktop.pane_split_fraction"
        const val READING_SPLIT_SHARE = "desktop.reading_split_share"
        const val READING_SPLIT_SWAPPED = "desktop.reading_split_swapped"
        const val READER_SECTION_ORDER = "desktop.reader_section_order"
        const val FIGURE_DPI = "desktop.figure_dpi"
        const val KEY_BINDINGS = "desktop.key_bindings"
        const val WATCH_FOLDER_MODE = "bradania.watchFolder.mode"
        const val HINTS_SEEN = "help.hints.seen"                                 // set of seen hint ids
        const val HINTS_DISABLED = "help.hints.disabled"                         // "don't show help hints"
        const val WHATS_NEW_LAST_SEEN = "help.whatsNew.lastSeen"                 // last seen release
        const val LAUNCHES = "help.launches"                                     // launch count
    }
}
