/*
 * AppPrefs keeps app-wide settings in one private SharedPreferences file and mirrors each one in a
 * Compose mutableStateOf, so UI that reads a property recomposes when it changes. init loads every
 * value once and falls back to a default for absent, unknown or out-of-range data. After that,
 * each update method sets the in-memory state first and then writes the same key, mostly with the
 * asynchronous apply. Many setters report to Analytics only when the new value differs from the
 * current state, so that comparison has to run before the assignment. Keys names each stored
 * entry; changing one of its strings leaves values already on disk unread. Resume pages and window
 * bounds are read from storage on demand instead of being held as state.
 */
package com.bradania.zotero.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.i18n.AppLanguage
import com.bradania.desktop.keys.KeyMap
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.DeviceRole
import com.bradania.desktop.platform.DeviceRoleChoice
import com.bradania.desktop.platform.DeviceRoles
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
import com.bradania.mendeley.ui.Appearance
import com.bradania.mendeley.ui.ShelfCardActivation
import com.bradania.mendeley.ui.WindowBounds
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.AnalyticsId
import com.bradania.mendeley.rename.PaperFilenameDefaults
import com.bradania.mendeley.rename.PaperRenameSettings
import com.bradania.mendeley.sync.WatchFolderMode
import java.util.Locale
import java.util.UUID

/**
 * App-level preferences on SharedPreferences, exposed as Compose state.
 * Call [init] before use.
 */
object AppPrefs {
    /**
     * Name of the SharedPreferences file, opened with MODE_PRIVATE; every read and write in this
     * object goes to this one file.
     */
    private const val PREFS = "app"

    /**
     * Assigned only by init; touching it earlier throws UninitializedPropertyAccessException,
     * which is why a few setters check isInitialized first.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Read from storage in init, or generated there as a random UUID and committed, so it stays
     * the same across launches while the preferences file survives.
     */
    lateinit var installId: String
        private set

    /**
     * The product-analytics identifier, read from its own stored key or minted
     * and written there. Distinct from [installId].
     */
    val analyticsId: String
        get() = AnalyticsId.readOrMint(
            read = { runCatching { prefs.getString(Keys.ANALYTICS_ID, null) }.getOrNull() },
            write = { prefs.edit().putString(Keys.ANALYTICS_ID, it).commit() },
        )

    /**
     * Defaults on when nothing is stored; only updateAnalyticsSharing changes it after init.
     */
    var analyticsSharing by mutableStateOf(true)
        private set

    var welcomeDone by mutableStateOf(false)
        private set

    // Whether the welcome screen should open again at launch after setup.
    var welcomeLeftOpen by mutableStateOf(false)
        private set

    /**
     * True until markOnboardingDone runs, and afterwards only while welcomeLeftOpen is set; for
     * example welcomeDone true and welcomeLeftOpen false gives false.
     */
    val welcomeAtLaunch: Boolean get() = !welcomeDone || welcomeLeftOpen

    /**
     * Null means no acceptance is stored; termsAccepted passes this value to LegalTerms.isCurrent.
     */
    var acceptedTermsVersion by mutableStateOf<String?>(null)
        private set

    var splitByDefault by mutableStateOf(false)
        private set
    /**
     * Stored by enum name; init falls back to REMEMBER_COMPANION for a missing or unknown name.
     */
    var splitRestore by mutableStateOf(SplitRestore.REMEMBER_COMPANION)
        private set
    /**
     * What opening a paper from the library does. Persisted by name under
     * `shelfCardActivation`.
     */
    var shelfCardActivation by mutableStateOf(ShelfCardActivation.ACTIVE_PANE)
        private set
    /**
     * Starts as every HideOption entry until init decodes the stored set.
     */
    var hideScope by mutableStateOf(HideOption.entries.toSet())
        private set

    // Whether annotations stored in the file are shown.
    var showsFileAnnotations by mutableStateOf(true)
        private set
    /**
     * Persisted as three strings (order, enabled, known) that updateToolbarLayout writes together
     * and init decodes together.
     */
    var toolbarLayout by mutableStateOf(ToolbarLayout.factory)
        private set
    /**
     * Assigned only in init here, from the stored string through DeviceRoleChoice.of; deviceRole
     * resolves it again on every read.
     */
    var deviceRoleChoice: DeviceRoleChoice by mutableStateOf(DeviceRoleChoice.AUTO)
        private set

    /** The device role resolved from the user's choice. */
    val deviceRole: DeviceRole
        get() = DeviceRoles.resolve(deviceRoleChoice)

    /** The user's explicit pick for showing the theme beside the PDF, or null while unset. */
    var themeBesideDefaultChoice: Boolean? by mutableStateOf(null)
        private set

    /** Whether the device layout has been applied once. */
    var deviceLayoutApplied: Boolean by mutableStateOf(false)
        private set
    /**
     * A multiplier, default 1.0; init may rewrite a stored value once through
     * ReadingScale.migrated.
     */
    var readingTextScale by mutableStateOf(1.0f)
        private set
    /**
     * Stored as two separate enum names, family and line spacing, each falling back to STANDARD on
     * its own.
     */
    var readingTypeface by mutableStateOf(ReadingTypeface.DEFAULT)
        private set
    /**
     * Default 1.0; stored as a plain float, with no range check in this object.
     */
    var readAloudRate by mutableStateOf(1.0f)
        private set
    var readingSplitPdf by mutableStateOf(false)
        private set
    /**
     * Stored as the language tag and turned back into a value by readLanguage through
     * AppLanguage.fromTag.
     */
    var language by mutableStateOf<AppLanguage>(AppLanguage.SYSTEM)
        private set

    /** True once the welcome screen has run and the current terms are accepted. */
    val onboardingDone: Boolean get() = welcomeDone && termsAccepted

    /**
     * Recomputed on every read from the stored version through LegalTerms.isCurrent, never cached.
     */
    val termsAccepted: Boolean get() = LegalTerms.isCurrent(acceptedTermsVersion)

    /**
     * Records a fixed version string through updateAcceptedTermsVersion; termsAccepted turns true
     * only if LegalTerms.isCurrent accepts that string.
     */
    fun acceptTerms() {
        updateAcceptedTermsVersion("2026-09-17")
    }
    /**
     * Default SYSTEM; stored by enum name, so a renamed entry falls back to SYSTEM at the next
     * init.
     */
    var appearance by mutableStateOf(Appearance.SYSTEM)
        private set
    var darkPdfPages by mutableStateOf(false)
        private set
    /**
     * Stored by its rawValue, not its enum name, and read back through PageColor.fromRaw.
     */
    var pageColor by mutableStateOf(PageColor.PAPER)
        private set

    /**
     * What the page renderers need, as one value.
     */
    val pdfPageLook: PdfPageLook get() = PdfPageLook(darkPdfPages, pageColor)
    /**
     * With no stored value, init follows DesktopPlatform.isEinkPanel; once updateEinkOptimized
     * writes a value, the stored choice wins on later launches.
     */
    var einkOptimized by mutableStateOf(false)
        private set

    /**
     * Held apart from appearance under its own key, so the reader's theme can differ from the
     * app's.
     */
    var readingAppearance by mutableStateOf(Appearance.SYSTEM)
        private set

    var defaultOpenReading by mutableStateOf(false)
        private set

    var inkSyncEnabled by mutableStateOf(true)
        private set

    /**
     * Persisted under the key "inkEnabled", whose name differs from this property's.
     */
    var defaultInkOn by mutableStateOf(false)
        private set

    var findStickyOnly by mutableStateOf(false)
        private set

    /**
     * Whether search also reads handwritten ink on a page. Persisted as a Boolean
     * under `scholar.handwritingSearchEnabled`; defaults on.
     */
    var handwritingSearchEnabled by mutableStateOf(true)
        private set

    /**
     * Read through ScrollDirection.decode and written by enum name.
     */
    var scrollDirection by mutableStateOf(ScrollDirection.VERTICAL)
        private set

    /**
     * Whether the reader runs OCR on scanned (image-only) pages. Defaults on.
     */
    var ocrEnabled by mutableStateOf(true)
        private set

    var stickyPanelMultiOpen by mutableStateOf(false)
        private set

    var libraryPanelOpen by mutableStateOf(true)
        private set
    /**
     * Both init and updateFigureDpi replace any value outside FIGURE_DPI_CHOICES with
     * DEFAULT_FIGURE_DPI, so this always holds one of the listed choices.
     */
    var figureDpi by mutableStateOf(DEFAULT_FIGURE_DPI)
        private set
    /**
     * init keeps only a finite, positive stored width; updateLibraryPanelWidth assigns whatever it
     * receives.
     */
    var libraryPanelWidth by mutableStateOf(DEFAULT_LIBRARY_PANEL_WIDTH)
        private set

    /**
     * Persisted under the SPLIT_DIRECTION key by enum name, default AUTO.
     */
    var splitPreference by mutableStateOf(SplitPreference.AUTO)
        private set

    var findTintColor by mutableStateOf(FindTintColor.RED)
        private set

    /**
     * Null means translation is off; the setter removes the key in that case, so init reads null
     * again.
     */
    var readingTranslationTarget by mutableStateOf<String?>(null)
        private set

    /**
     * Default 0.5; init accepts a stored value only strictly inside (0, 1).
     */
    var paneSplitFraction by mutableStateOf(0.5f)
        private set

    /**
     * Default 0.42, checked by init with the same open (0, 1) rule as paneSplitFraction.
     */
    var readingSplitShare by mutableStateOf(0.42f)
        private set

    var readingSplitSwapped by mutableStateOf(false)
        private set

    /**
     * The setter normalizes a list before it lands here, so state and storage hold the same
     * normalized order.
     */
    var readerSectionOrder by mutableStateOf<List<ReaderSection>>(ReaderSectionOrder.DEFAULT)
        private set

    /**
     * An empty encoding is stored as an absent key, so KeyMap.decode then receives null.
     */
    var keyMap by mutableStateOf(KeyMap.factory)
        private set

    /**
     * Loads every setting from storage in one pass and must run before any getter or setter that
     * touches prefs. A second call returns at once, even with another Context, so values are never
     * reloaded.
     */
    fun init(context: Context) {
        if (::prefs.isInitialized) return
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // commit writes synchronously, so a freshly made id is on disk before init goes on.
        installId = prefs.getString(Keys.INSTALL_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(Keys.INSTALL_ID, it).commit()
        }
        analyticsSharing = prefs.getBoolean(Keys.ANALYTICS_SHARING, true)
        welcomeDone = prefs.getBoolean(Keys.ONBOARDING_DONE, false)
        welcomeLeftOpen = prefs.getBoolean(Keys.WELCOME_LEFT_OPEN, false)
        acceptedTermsVersion = prefs.getString(Keys.ACCEPTED_TERMS_VERSION, null)
        // readSplitByDefault takes the preferences as a parameter, so it can read any
        // SharedPreferences instance, not only this one.
        splitByDefault = readSplitByDefault(prefs)
        splitRestore = enumOr(
            prefs.getString(Keys.SPLIT_RESTORE, null),
            SplitRestore.REMEMBER_COMPANION,
        )
        shelfCardActivation = enumOr(
            prefs.getString(Keys.SHELF_CARD_ACTIVATION, null),
            ShelfCardActivation.ACTIVE_PANE,
        )
        // DeviceRoleChoice.of receives null when nothing is stored.
        deviceRoleChoice = DeviceRoleChoice.of(prefs.getString(Keys.DEVICE_ROLE, null))
        // Kept null when the key is absent, so an unset choice is not taken as explicit.
        themeBesideDefaultChoice =
            if (prefs.contains(Keys.THEME_BESIDE_DEFAULT)) prefs.getBoolean(Keys.THEME_BESIDE_DEFAULT, false) else null
        deviceLayoutApplied = prefs.getBoolean(Keys.DEVICE_LAYOUT_APPLIED, false)
        // All three toolbar strings go to ToolbarLayout.decode together; any of them may be null.
        toolbarLayout = ToolbarLayout.decode(
            order = prefs.getString(Keys.TOOLBAR_ORDER, null),
            enabled = prefs.getString(Keys.TOOLBAR_ENABLED, null),
            known = prefs.getString(Keys.TOOLBAR_KNOWN, null),
        )
        hideScope = HideOption.decode(prefs.getString(Keys.HIDE_SCOPE, null))
        showsFileAnnotations = prefs.getBoolean(Keys.SHOWS_FILE_ANNOTATIONS, true)
        // A store not yet marked relative may hold an older scale; migrate a stored
        // value once, persist it, and mark the store relative.
        readingTextScale = prefs.getFloat(Keys.READING_TEXT_SCALE, 1f)
        // The relative flag is written on the first run either way. Example: a stored 1.3 with no
        // flag becomes ReadingScale.migrated(1.3, WindowsSettings.textScaleFactor()) and is saved
        // with the flag; the next launch skips this block. With no stored scale, only the flag is
        // written and the scale stays 1.
        if (!prefs.getBoolean(Keys.READING_TEXT_SCALE_RELATIVE, false)) {
            val edit = prefs.edit().putBoolean(Keys.READING_TEXT_SCALE_RELATIVE, true)
            if (prefs.contains(Keys.READING_TEXT_SCALE)) {
                val migrated = ReadingScale.migrated(
                    readingTextScale, WindowsSettings.textScaleFactor(),
                )
                readingTextScale = migrated
                edit.putFloat(Keys.READING_TEXT_SCALE, migrated)
            }
            // The write is asynchronous; readingTextScale already holds the migrated value for
            // this session.
            edit.apply()
        }
        // Family and line spacing fall back independently, so a valid family with an unknown
        // spacing keeps the family.
        val typefaceFamily = enumOr(
            prefs.getString(Keys.READING_TYPEFACE, null),
            ReadingTypeface.Family.STANDARD,
        )
        val lineSpacing = enumOr(
            prefs.getString(Keys.READING_LINE_SPACING, null),
            ReadingTypeface.LineSpacing.STANDARD,
        )
        readingTypeface = ReadingTypeface(typefaceFamily, lineSpacing)
        readAloudRate = prefs.getFloat(Keys.READ_ALOUD_RATE, 1f)
        readingSplitPdf = prefs.getBoolean(Keys.READING_SPLIT_PDF, false)
        language = readLanguage(prefs)
        appearance = enumOr(prefs.getString(Keys.APPEARANCE, null), Appearance.SYSTEM)
        darkPdfPages = prefs.getBoolean(Keys.DARK_PDF_PAGES, false)
        pageColor = PageColor.fromRaw(prefs.getString(Keys.PAGE_COLOR, null))
        einkOptimized = if (prefs.contains(Keys.EINK_OPTIMIZED)) {
            prefs.getBoolean(Keys.EINK_OPTIMIZED, false)
        } else {
            // No stored choice yet: default to on only on an e-ink panel.
            DesktopPlatform.isEinkPanel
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
        libraryPanelOpen = prefs.getBoolean(Keys.LIBRARY_PANEL_OPEN, true)
        // Example: a stored 200 is not among 150, 300 and 600, so figureDpi becomes 300.
        val storedDpi = prefs.getInt(Keys.FIGURE_DPI, DEFAULT_FIGURE_DPI)
        figureDpi = if (storedDpi in FIGURE_DPI_CHOICES) storedDpi else DEFAULT_FIGURE_DPI
        // A stored width stands when finite and positive, else the factory width.
        val storedWidth = prefs.getFloat(Keys.LIBRARY_PANEL_WIDTH, DEFAULT_LIBRARY_PANEL_WIDTH)
        // Example: a stored 0 or NaN gives 360.
        libraryPanelWidth = if (storedWidth.isFinite() && storedWidth > 0f) {
            storedWidth
        } else {
            DEFAULT_LIBRARY_PANEL_WIDTH
        }
        splitPreference = enumOr(prefs.getString(Keys.SPLIT_DIRECTION, null), SplitPreference.AUTO)
        findTintColor = enumOr(prefs.getString(Keys.FIND_TINT_COLOR, null), FindTintColor.RED)
        readingTranslationTarget = prefs.getString(Keys.READING_TRANSLATION_TARGET, null)
        // A fraction or share on disk is valid when finite and strictly between 0 and 1;
        // anything else reverts to the given default.
        paneSplitFraction = storedFraction(Keys.PANE_SPLIT_FRACTION, 0.5f)
        // Example: a stored 1.0 fails the strict upper bound and reverts to 0.42, while 0.7 is
        // kept.
        readingSplitShare = storedFraction(Keys.READING_SPLIT_SHARE, 0.42f)
        readingSplitSwapped = prefs.getBoolean(Keys.READING_SPLIT_SWAPPED, false)
        readerSectionOrder = ReaderSectionOrder.decode(prefs.getString(Keys.READER_SECTION_ORDER, null))
        keyMap = KeyMap.decode(prefs.getString(Keys.KEY_BINDINGS, null))
        // Watch-folder and rename settings.
        watchFolderMode = WatchFolderMode.fromRawValue(prefs.getString(Keys.WATCH_FOLDER_MODE, null))
        // An absent key becomes an empty template, which renameTemplateOrDefault replaces with the
        // locale template.
        renameTemplate = prefs.getString(Keys.RENAME_TEMPLATE, null).orEmpty()
        renameNetworkLookup = prefs.getBoolean(Keys.RENAME_NETWORK_LOOKUP, true)
        renameAsciiOnly = prefs.getBoolean(Keys.RENAME_ASCII_ONLY, false)
        // toSet makes a set separate from the instance getStringSet returns; an absent key gives
        // an empty set.
        hintsSeen = prefs.getStringSet(Keys.HINTS_SEEN, null)?.toSet() ?: emptySet()
        hintsDisabled = prefs.getBoolean(Keys.HINTS_DISABLED, false)
        // -1 means nothing stored yet.
        val storedWhatsNew = prefs.getInt(Keys.WHATS_NEW_LAST_SEEN, -1)
        // Any negative stored value counts as unset, so whatsNewLastSeen is null.
        whatsNewLastSeen = if (storedWhatsNew >= 0) storedWhatsNew else null
        // Zero when nothing is stored; noteLaunch counts up from here.
        launches = prefs.getInt(Keys.LAUNCHES, 0)
    }

    /**
     * What a reader document is translated into. `null` means off and removes the
     * stored target.
     */
    fun updateReadingTranslationTarget(value: String?) {
        // State first, then storage, as in the other setters.
        readingTranslationTarget = value
        prefs.edit().also {
            // Removing the key, rather than storing a marker, is what lets init read null back.
            if (value == null) it.remove(Keys.READING_TRANSLATION_TARGET)
            else it.putString(Keys.READING_TRANSLATION_TARGET, value)
        }.apply()
    }

    // -- Contextual hints -------------

    /** The stored set of hint keys already shown. */
    var hintsSeen by mutableStateOf<Set<String>>(emptySet())
        private set

    var hintsDisabled by mutableStateOf(false)
        private set

    /** Persist the seen-set. */
    fun updateHintsSeen(keys: Set<String>) {
        // Replaces the whole stored set, so a caller adds a key by passing the previous set plus
        // the new one.
        hintsSeen = keys
        prefs.edit().putStringSet(Keys.HINTS_SEEN, keys).apply()
    }

    fun updateHintsDisabled(value: Boolean) {
        hintsDisabled = value
        prefs.edit().putBoolean(Keys.HINTS_DISABLED, value).apply()
    }

    /**
     * The release the user last saw a what's-new entry for; `null` when none is stored.
     */
    var whatsNewLastSeen by mutableStateOf<Int?>(null)
        private set

    /**
     * init reads a negative stored release back as null, so for example -1 here appears as "none
     * seen" after the next launch.
     */
    fun updateWhatsNewLastSeen(release: Int) {
        whatsNewLastSeen = release
        prefs.edit().putInt(Keys.WHATS_NEW_LAST_SEEN, release).apply()
    }

    /** Launch count, bumped by [noteLaunch]. */
    var launches by mutableStateOf(0)
        private set

    /**
     * Adds one to the in-memory count and stores the result; for example a stored 4 becomes 5.
     * Calling it before init throws because prefs is unset.
     */
    fun noteLaunch() {
        launches += 1
        prefs.edit().putInt(Keys.LAUNCHES, launches).apply()
    }

    fun forgetDocuments(fileIds: Collection<String>) {
        // No per-document state is dropped here.
    }

    /** A persisted fraction on disk stands only when finite and inside (0, 1); else the default. */
    private fun storedFraction(key: String, default: Float): Float {
        val stored = prefs.getFloat(key, default)
        return if (stored.isFinite() && stored > 0f && stored < 1f) stored else default
    }

    /**
     * A null name gives the default; an unknown name makes enumValueOf throw
     * IllegalArgumentException, which runCatching turns into null and so the default. Matching is
     * case-sensitive, which is why setters store value.name unchanged.
     */
    private inline fun <reified T : Enum<T>> enumOr(name: String?, default: T): T =
        name?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: default

    internal fun readSplitByDefault(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(Keys.SPLIT_DEFAULT, false)

    /**
     * Like readSplitByDefault, reads from the preferences it is given.
     */
    internal fun readLanguage(prefs: SharedPreferences): AppLanguage =
        AppLanguage.fromTag(prefs.getString(Keys.LANGUAGE, null))

    fun updateLanguage(value: AppLanguage) {
        // Only the part of the tag before the first hyphen goes to Analytics; for example "pt-BR"
        // is reported as "pt". The tag is stored even when unchanged.
        if (value != language) Analytics.settingChanged(Analytics.Setting.APP_LANGUAGE, value.tag.substringBefore('-'))
        language = value
        prefs.edit().putString(Keys.LANGUAGE, value.tag).apply()
    }

    fun updateAppearance(value: Appearance) {
        // Analytics gets the lowercased name, but storage keeps the exact name that enumOr needs.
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
        // Same color: no event and no write.
        if (value == pageColor) return
        // An event is sent only when changeWord returns a word for the move from the old color.
        value.changeWord(pageColor)?.let { Analytics.settingChanged(Analytics.Setting.PAGE_COLOR, it) }
        pageColor = value
        prefs.edit().putString(Keys.PAGE_COLOR, value.rawValue).apply()
    }

    fun updateEinkOptimized(value: Boolean) {
        val nextEinkOptimized = value
        // Reported only on a real change; the value is stored either way, which also replaces the
        // platform-based default used by init.
        if (nextEinkOptimized != einkOptimized) Analytics.settingChanged(Analytics.Setting.EINK, nextEinkOptimized)
        einkOptimized = nextEinkOptimized
        prefs.edit().putBoolean(Keys.EINK_OPTIMIZED, nextEinkOptimized).apply()
    }

    fun updateReadingAppearance(value: Appearance) {
        val nextReadingAppearance = value
        // Same pattern as updateAppearance, with its own Analytics setting and key.
        if (nextReadingAppearance != readingAppearance) Analytics.settingChanged(Analytics.Setting.READING_THEME, nextReadingAppearance.name.lowercase())
        readingAppearance = nextReadingAppearance
        prefs.edit().putString(Keys.READING_APPEARANCE, nextReadingAppearance.name).apply()
    }

    fun updateDefaultOpenReading(value: Boolean) {
        // No Analytics event for this setting; state and storage only.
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
        // Reports the change even before init, since this check reads only the Compose state.
        if (value != handwritingSearchEnabled) Analytics.settingChanged(Analytics.Setting.HANDWRITING_SEARCH, value)
        handwritingSearchEnabled = value
        // Before init the write is skipped, so only the in-memory value changes and a later init
        // replaces it with the stored one.
        if (::prefs.isInitialized) prefs.edit().putBoolean(Keys.HANDWRITING_SEARCH, value).apply()
    }

    fun updateOcrEnabled(value: Boolean) {
        ocrEnabled = value
        // Same guard as updateHandwritingSearchEnabled: before init only the state changes.
        if (::prefs.isInitialized) prefs.edit().putBoolean(Keys.OCR_ENABLED, value).apply()
    }

    fun updateStickyPanelMultiOpen(value: Boolean) {
        stickyPanelMultiOpen = value
        prefs.edit().putBoolean(Keys.STICKY_PANEL_MULTI_OPEN, value).apply()
    }

    fun updateScrollDirection(direction: ScrollDirection) {
        // Analytics gets the lowercased direction name; storage keeps the exact name for
        // ScrollDirection.decode.
        if (direction != scrollDirection) Analytics.settingChanged(Analytics.Setting.SCROLL_MODE, direction.name.lowercase())
        scrollDirection = direction
        prefs.edit().putString(Keys.SCROLL_DIRECTION, direction.name).apply()
    }

    fun updateAnalyticsSharing(enabled: Boolean) {
        // Stored with no Analytics event.
        analyticsSharing = enabled
        prefs.edit().putBoolean(Keys.ANALYTICS_SHARING, enabled).apply()
    }

    fun markOnboardingDone() {
        // Only sets the flag to true; no method in this object clears it.
        welcomeDone = true
        prefs.edit().putBoolean(Keys.ONBOARDING_DONE, true).apply()
    }

    fun updateWelcomeLeftOpen(value: Boolean) {
        // An unchanged value returns early, so nothing is written.
        if (value == welcomeLeftOpen) return
        welcomeLeftOpen = value
        prefs.edit().putBoolean(Keys.WELCOME_LEFT_OPEN, value).apply()
    }

    fun updateAcceptedTermsVersion(version: String) {
        // Any string is stored as given; LegalTerms.isCurrent decides later whether it counts.
        acceptedTermsVersion = version
        prefs.edit().putString(Keys.ACCEPTED_TERMS_VERSION, version).apply()
    }

    fun updateSplitByDefault(enabled: Boolean) {
        // Reported as "dual" or "single", and only when the value changes.
        if (enabled != splitByDefault) Analytics.settingChanged(Analytics.Setting.DEFAULT_LAYOUT, if (enabled) "dual" else "single")
        splitByDefault = enabled
        prefs.edit().putBoolean(Keys.SPLIT_DEFAULT, enabled).apply()
    }

    fun updateSplitRestore(mode: SplitRestore) {
        // Stored by enum name and read back through enumOr with REMEMBER_COMPANION as fallback.
        splitRestore = mode
        prefs.edit().putString(Keys.SPLIT_RESTORE, mode.name).apply()
    }

    fun updateShelfCardActivation(value: ShelfCardActivation) {
        // Stored by enum name under shelfCardActivation, with ACTIVE_PANE as the fallback in init.
        shelfCardActivation = value
        prefs.edit().putString(Keys.SHELF_CARD_ACTIVATION, value.name).apply()
    }

    /** A null value removes the stored choice, so the device role decides again. */
    fun updateThemeBesideDefault(value: Boolean?) {
        themeBesideDefaultChoice = value
        val edit = prefs.edit()
        // Removing the key makes init's contains check fail, so the choice comes back as null.
        if (value == null) {
            edit.remove(Keys.THEME_BESIDE_DEFAULT)
        } else {
            edit.putBoolean(Keys.THEME_BESIDE_DEFAULT, value)
        }
        edit.apply()
    }

    fun noteDeviceLayoutApplied() {
        // Sets the flag to true; no method here resets it.
        deviceLayoutApplied = true
        prefs.edit().putBoolean(Keys.DEVICE_LAYOUT_APPLIED, true).apply()
    }

    fun updateToolbarLayout(layout: ToolbarLayout) {
        toolbarLayout = layout
        // All three strings go into one editor and one apply, so they are written together.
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

    fun readingResumePage(documentId: String): Int? {
        // An empty id returns null without a read, so the bare prefix is never used as a key.
        if (documentId.isEmpty()) return null
        // Each document has its own key, the prefix plus its id; 0 is the default when nothing is
        // stored.
        val page = prefs.getInt(Keys.READING_RESUME_PAGE_PREFIX + documentId, 0)
        // Only positive pages count; 0 or a negative stored value gives null.
        return page.takeIf { it > 0 }
    }

    fun updateReadingResumePage(documentId: String, page: Int) {
        // Empty ids and non-positive pages are ignored, so any page stored here is positive; this
        // object has no way to remove a stored page.
        if (documentId.isEmpty() || page <= 0) return
        prefs.edit()
            .putInt(Keys.READING_RESUME_PAGE_PREFIX + documentId, page)
            .apply()
    }

    fun updateReadingTextScale(scale: Float) {
        // An event is sent only when the scale moves into another Analytics.fontSizeBand, so a
        // change within one band sends nothing.
        if (Analytics.fontSizeBand(scale) != Analytics.fontSizeBand(readingTextScale)) Analytics.settingChanged(
            Analytics.Setting.READING_FONT_SIZE,
            Analytics.fontSizeBand(scale),
        )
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
        // No range check; the rate is stored as given.
        readAloudRate = rate
        prefs.edit().putFloat(Keys.READ_ALOUD_RATE, rate).apply()
    }

    fun updateReadingSplitPdf(enabled: Boolean) {
        readingSplitPdf = enabled
        prefs.edit().putBoolean(Keys.READING_SPLIT_PDF, enabled).apply()
    }

    fun updateFigureDpi(dpi: Int) {
        // Example: 200 is not a listed choice, so 300 is both set and stored.
        val chosen = if (dpi in FIGURE_DPI_CHOICES) dpi else DEFAULT_FIGURE_DPI
        figureDpi = chosen
        prefs.edit().putInt(Keys.FIGURE_DPI, chosen).apply()
    }

    fun updateLibraryPanelOpen(open: Boolean) {
        libraryPanelOpen = open
        prefs.edit().putBoolean(Keys.LIBRARY_PANEL_OPEN, open).apply()
    }

    fun updateLibraryPanelWidth(width: Float, persist: Boolean = true) {
        // Without persist only the in-memory state changes.
        libraryPanelWidth = width
        // No validation here; a non-finite or non-positive width stored this way is replaced by
        // the default at the next init.
        if (persist) prefs.edit().putFloat(Keys.LIBRARY_PANEL_WIDTH, width).apply()
    }

    fun updateFindTintColor(value: FindTintColor) {
        findTintColor = value
        prefs.edit().putString(Keys.FIND_TINT_COLOR, value.name).apply()
    }

    fun updateSplitPreference(value: SplitPreference) {
        // SIDE_BY_SIDE is reported as "horizontal" and STACKED as "vertical"; the when is
        // exhaustive, so a new enum entry will not compile until it is mapped here.
        if (value != splitPreference) Analytics.settingChanged(
            Analytics.Setting.SPLIT_DIRECTION,
            when (value) {
                SplitPreference.AUTO -> "auto"
                SplitPreference.SIDE_BY_SIDE -> "horizontal"
                SplitPreference.STACKED -> "vertical"
            },
        )
        splitPreference = value
        prefs.edit().putString(Keys.SPLIT_DIRECTION, value.name).apply()
    }

    fun updatePaneSplitFraction(fraction: Float, persist: Boolean = true) {
        // Without persist only the in-memory state changes.
        paneSplitFraction = fraction
        // A value stored outside (0, 1) is dropped by storedFraction at the next init.
        if (persist) prefs.edit().putFloat(Keys.PANE_SPLIT_FRACTION, fraction).apply()
    }

    /**
     * Without persist only the in-memory share changes; storage keeps the last persisted value.
     */
    fun updateReadingSplitShare(share: Float, persist: Boolean = true) {
        readingSplitShare = share
        if (persist) prefs.edit().putFloat(Keys.READING_SPLIT_SHARE, share).apply()
    }

    fun updateReadingSplitSwapped(swapped: Boolean) {
        // Default false at init; stored directly as a Boolean.
        readingSplitSwapped = swapped
        prefs.edit().putBoolean(Keys.READING_SPLIT_SWAPPED, swapped).apply()
    }

    fun updateReaderSectionOrder(order: List<ReaderSection>) {
        // Normalized first, so both the state and the encoded string hold the same list.
        val whole = ReaderSectionOrder.normalize(order)
        readerSectionOrder = whole
        prefs.edit().putString(Keys.READER_SECTION_ORDER, ReaderSectionOrder.encode(whole)).apply()
    }

    fun updateKeyMap(map: KeyMap) {
        keyMap = map
        // The state is assigned before this check, so before init the map changes only in memory.
        if (!::prefs.isInitialized) return
        val encoded = map.encode()
        prefs.edit().apply {
            // An empty encoding removes the key instead of storing an empty string.
            if (encoded.isEmpty()) remove(Keys.KEY_BINDINGS) else putString(Keys.KEY_BINDINGS, encoded)
        }.apply()
    }

    // -- Watch folder and paper rename

    /** Desktop-watch mode, default import-only. */
    var watchFolderMode by mutableStateOf(WatchFolderMode.IMPORT_ONLY)
        private set

    /** The user's rename-template override; blank means the locale default. */
    var renameTemplate by mutableStateOf("")
        private set

    /** Whether rename may look up metadata over the network; default on. */
    var renameNetworkLookup by mutableStateOf(true)
        private set

    /** ASCII-only file names; default off. */
    var renameAsciiOnly by mutableStateOf(false)
        private set

    /** The effective template: the stored override, else the locale default. */
    val renameTemplateOrDefault: String
        get() = renameTemplate.ifBlank { PaperFilenameDefaults.template(Locale.getDefault()) }

    /** The rename settings built from the values above. */
    val renameSettings: PaperRenameSettings
        get() = PaperRenameSettings(
            template = renameTemplateOrDefault,
            networkLookup = renameNetworkLookup,
            asciiOnly = renameAsciiOnly,
        )

    /** Whether "always share translated text" is set, as held by [TranslationShareConsent]. */
    val translationShareUploadConsent: Boolean?
        get() = TranslationShareConsent.current

    /** Stores the value selected in the translation consent UI. */
    fun updateTranslationShareUploadConsent(value: Boolean) {
        // Nothing is held in this object; the value lives in TranslationShareConsent, which
        // translationShareUploadConsent also reads.
        TranslationShareConsent.update(value)
    }

    /** The stored window geometry, or null when none is stored. */
    internal val windowBounds: WindowBounds?
        get() = prefs.getString(Keys.WINDOW_BOUNDS, null)?.let { WindowBounds.parse(it) }

    /**
     * Not Compose state; the windowBounds getter re-reads and parses this key on every access.
     */
    internal fun updateWindowBounds(bounds: WindowBounds) {
        prefs.edit().putString(Keys.WINDOW_BOUNDS, bounds.encode()).apply()
    }

    fun updateWatchFolderMode(value: WatchFolderMode) {
        // Reported and stored by rawValue, which init reads back through
        // WatchFolderMode.fromRawValue.
        if (value != watchFolderMode) Analytics.settingChanged(Analytics.Setting.WATCH_FOLDER_MODE, value.rawValue)
        watchFolderMode = value
        prefs.edit().putString(Keys.WATCH_FOLDER_MODE, value.rawValue).apply()
    }

    fun updateRenameTemplate(value: String) {
        // Surrounding whitespace is dropped before comparing and storing, so a template that
        // differs only in padding counts as unchanged.
        val trimmed = value.trim()
        if (trimmed != renameTemplate) {
            // Analytics gets only the shape: an empty template or one equal to the current
            // locale's default is "default", anything else "custom".
            val shape = when {
                trimmed.isEmpty() -> "default"
                trimmed == PaperFilenameDefaults.template(Locale.getDefault()) -> "default"
                else -> "custom"
            }
            Analytics.settingChanged(Analytics.Setting.RENAME_TEMPLATE, shape)
        }
        renameTemplate = trimmed
        // The trimmed text is stored as typed, so a template equal to the locale default is kept
        // as an override rather than cleared.
        prefs.edit().putString(Keys.RENAME_TEMPLATE, trimmed).apply()
    }

    fun updateRenameNetworkLookup(value: Boolean) {
        // Default on at init; stored with no Analytics event.
        renameNetworkLookup = value
        prefs.edit().putBoolean(Keys.RENAME_NETWORK_LOOKUP, value).apply()
    }

    fun updateRenameAsciiOnly(value: Boolean) {
        // Default off at init; stored with no Analytics event.
        renameAsciiOnly = value
        prefs.edit().putBoolean(Keys.RENAME_ASCII_ONLY, value).apply()
    }

    /**
     * Stored names for every setting. Changing a string here makes existing stored data
     * unreadable, and init falls back to defaults.
     */
    private object Keys {
        const val INSTALL_ID = "install_id"
        const val ANALYTICS_ID = "analytics_id"
        const val ANALYTICS_SHARING = "analytics_sharing"
        const val ONBOARDING_DONE = "onboarding_done"
        const val WELCOME_LEFT_OPEN = "onboarding_welcome_left_open"
        const val SHOWS_FILE_ANNOTATIONS = "bradania.showsFileAnnotations"
        const val PAGE_COLOR = "pageColor"
        const val ACCEPTED_TERMS_VERSION = "accepted_terms_version"
        const val SPLIT_DEFAULT = "desktop.split_default"
        const val SPLIT_RESTORE = "desktop.split_restore"
        const val TOOLBAR_ORDER = "desktop.toolbar_order"
        const val TOOLBAR_ENABLED = "desktop.toolbar_enabled"
        const val TOOLBAR_KNOWN = "desktop.toolbar_known"
        const val DEVICE_ROLE = "desktop.device_role"
        const val THEME_BESIDE_DEFAULT = "desktop.theme_beside_default"
        const val DEVICE_LAYOUT_APPLIED = "desktop.device_layout_applied"
        const val HIDE_SCOPE = "desktop.hide_scope"
        const val READING_TEXT_SCALE = "desktop.reading_text_scale"
        /**
         * A prefix, not a full key: readingResumePage and updateReadingResumePage append the
         * document id.
         */
        const val READING_RESUME_PAGE_PREFIX = "scholar.readingModeResumePage."
        const val READING_TEXT_SCALE_RELATIVE = "desktop.reading_text_scale_relative"
        const val READING_TYPEFACE = "desktop.reading_typeface"
        const val READING_LINE_SPACING = "desktop.reading_line_spacing"
        const val READ_ALOUD_RATE = "desktop.read_aloud_rate"
        const val READING_SPLIT_PDF = "desktop.reading_split_pdf"
        const val LANGUAGE = "desktop.language"
        const val APPEARANCE = "appearance"
        const val DARK_PDF_PAGES = "darkPdfPages"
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
        const val WINDOW_BOUNDS = "desktop.window_bounds"
        const val LIBRARY_PANEL_OPEN = "desktop.library_panel_open"
        const val LIBRARY_PANEL_WIDTH = "desktop.library_panel_width"
        const val SPLIT_DIRECTION = "desktop.split_direction"
        const val FIND_TINT_COLOR = "desktop.find_tint_color"
        const val READING_TRANSLATION_TARGET = "reading_translation_target"
        const val PANE_SPLIT_FRACTION = "desktop.pane_split_fraction"
        const val READING_SPLIT_SHARE = "desktop.reading_split_share"
        const val READING_SPLIT_SWAPPED = "desktop.reading_split_swapped"
        const val READER_SECTION_ORDER = "desktop.reader_section_order"
        const val FIGURE_DPI = "desktop.figure_dpi"
        const val KEY_BINDINGS = "desktop.key_bindings"
        const val WATCH_FOLDER_MODE = "bradania.watchFolder.mode"
        const val RENAME_TEMPLATE = "bradania.rename.template"
        const val RENAME_NETWORK_LOOKUP = "bradania.rename.networkLookup"
        const val RENAME_ASCII_ONLY = "bradania.rename.asciiOnly"
        // Contextual hints: the seen-set, the disable flag, the what's-new marker
        // and the launch count.
        const val HINTS_SEEN = "help.hints.seen"
        const val HINTS_DISABLED = "help.hints.disabled"
        const val WHATS_NEW_LAST_SEEN = "help.whatsNew.lastSeen"
        const val LAUNCHES = "help.launches"
    }

    /**
     * Fallback width used by init when the stored width is missing, non-finite or not positive.
     */
    const val DEFAULT_LIBRARY_PANEL_WIDTH = 360f
    const val DEFAULT_FIGURE_DPI = 300
    /**
     * Both init and updateFigureDpi check membership in this list; DEFAULT_FIGURE_DPI is in it,
     * which keeps figureDpi always a listed value.
     */
    val FIGURE_DPI_CHOICES = listOf(150, 300, 600)

}
