/*
 * Keeps the app's settings in one private SharedPreferences file and mirrors each of them in
 * Compose snapshot state, so composables that read a property recompose when it changes. Call init
 * once before anything else: it opens the file, creates the install id, seeds the layout defaults,
 * runs a one-time text-scale conversion and then loads every stored value into state, cleaning up
 * unknown or out-of-range values on the way. Each update method sets the live state first and then
 * writes the key, mostly with an asynchronous apply. Several updates also report an analytics
 * event, but only when the new value differs from the current one. A few values, such as
 * onboardingDone, termsAccepted, deviceRole and themeBesideDefault, are not stored at all and are
 * worked out from stored state each time they are read.
 */
package com.bradania.mendeley.ui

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
import com.bradania.desktop.ui.LegalTerms
import com.bradania.desktop.ui.SplitPreference
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.AnalyticsId
import com.bradania.mendeley.rename.PaperFilenameDefaults
import com.bradania.mendeley.rename.PaperRenameSettings
import com.bradania.mendeley.sync.WatchFolderMode
import java.util.Locale
import java.util.UUID

/**
 * App preferences on SharedPreferences, backed by Compose state so the UI observes
 * changes. Holds the per-install id and the consent flags it owns.
 *
 * Onboarding completion is derived, not stored: it is done when the user has both
 * seen the welcome screen and accepted the current terms
 * ([onboardingDone], see [LegalTerms]).
 */
object AppPrefs {
    /**
     * The single preferences file every setting here lives in, including the rename keys that are
     * written inline as string literals further down.
     */
    private const val PREFS = "app"
    /**
     * The stored key strings. init falls back to a default whenever a key is missing, so renaming
     * a string here silently drops the user's stored value for that setting.
     */
    private object Keys {
        const val INSTALL_ID = "install_id"
        const val ANALYTICS_ID = "analytics_id"
        const val ANALYTICS_SHARING = "analytics_sharing"
        const val ONBOARDING_DONE = "onboarding_done"
        const val READING_TRANSLATION_TARGET = "reading_translation_target"
        const val ACCEPTED_TERMS_VERSION = "accepted_terms_version"
        const val SPLIT_DEFAULT = "desktop.split_default"
        const val SPLIT_RESTORE = "desktop.split_restore"
        const val TOOLBAR_ORDER = "desktop.toolbar_order"
        const val TOOLBAR_ENABLED = "desktop.toolbar_enabled"
        const val TOOLBAR_KNOWN = "desktop.toolbar_known"
        const val DEVICE_ROLE = "desktop.device_role"
        const val THEME_BESIDE_DEFAULT = "desktop.theme_beside_default"
        const val DEVICE_LAYOUT_APPLIED = "desktop.device_layout_applied"
        const val LAYOUT_DEFAULTS_VERSION = "desktop.layout_defaults_version"
        const val HIDE_SCOPE = "desktop.hide_scope"
        const val READING_TEXT_SCALE = "desktop.reading_text_scale"
        /**
         * Used as a prefix, not a full key: the document id is appended to it, giving one stored
         * page per document.
         */
        const val READING_RESUME_PAGE_PREFIX = "readingModeResumePage."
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
        const val WINDOW_BOUNDS = "desktop.window_bounds"
        const val LIBRARY_PANEL_OPEN = "desktop.library_panel_open"
        const val LIBRARY_PANEL_WIDTH = "desktop.library_panel_width"
        const val SPLIT_DIRECTION = "desktop.split_direction"
        const val FIND_TINT_COLOR = "desktop.find_tint_color"
        const val PANE_SPLIT_FRACTION = "desktop.pane_split_fraction"
        const val READING_SPLIT_SHARE = "desktop.reading_split_share"
        const val READING_SPLIT_SWAPPED = "desktop.reading_split_swapped"
        const val READER_SECTION_ORDER = "desktop.reader_section_order"
        const val FIGURE_DPI = "desktop.figure_dpi"
        const val KEY_BINDINGS = "desktop.key_bindings"
        const val WATCH_FOLDER_MODE = "bradania.watchFolder.mode"
        const val HINTS_SEEN = "help.hints.seen"
        const val HINTS_DISABLED = "help.hints.disabled"
        const val WHATS_NEW_LAST_SEEN = "help.whatsNew.lastSeen"
        const val LAUNCHES = "help.launches"
    }

    /**
     * Assigned only in init. Reading it earlier throws UninitializedPropertyAccessException. Only
     * init, updateHandwritingSearchEnabled and updateKeyMap check isInitialized; every other
     * method that touches prefs assumes init has already run.
     */
    private lateinit var prefs: SharedPreferences

    /// The per-install identifier, minted on first launch.
    lateinit var installId: String
        /**
         * Assigned once in init, either from the stored key or from a freshly generated UUID.
         */
        private set

    /// The anonymous id sent with analytics events, minted and stored on first read.
    val analyticsId: String
        get() = AnalyticsId.readOrMint(
            read = { runCatching { prefs.getString(Keys.ANALYTICS_ID, null) }.getOrNull() },
            write = { prefs.edit().putString(Keys.ANALYTICS_ID, it).commit() },
        )

    /**
     * Defaults to true, both before init and when no value was ever stored.
     */
    var analyticsSharing: Boolean by mutableStateOf(true)
        private set
    /**
     * Stored under the ONBOARDING_DONE key, yet it only records the welcome screen; onboardingDone
     * also needs termsAccepted.
     */
    var welcomeDone: Boolean by mutableStateOf(false)
        private set

    /// The terms version this install last accepted, or null if never accepted. When
    /// the current version moves on, [termsAccepted] turns false again.
    var acceptedTermsVersion: String? by mutableStateOf(null)
        /**
         * Assigned only through updateAcceptedTermsVersion or by init reading the stored string,
         * so the state and the stored key hold the same value.
         */
        private set

    /**
     * Worked out on every read, so it follows both states. For example, welcomeDone true with
     * acceptedTermsVersion null gives false.
     */
    val onboardingDone: Boolean
        get() = welcomeDone && termsAccepted

    /**
     * LegalTerms.isCurrent decides whether the stored version still counts. A null version stands
     * for terms that were never accepted.
     */
    val termsAccepted: Boolean
        get() = LegalTerms.isCurrent(acceptedTermsVersion)

    /// Record that the user has read and accepted the current policy and terms.
    fun acceptTerms() {
        // Goes through updateAcceptedTermsVersion so the live state and the stored string change
        // together, and termsAccepted and onboardingDone recompute straight away.
        updateAcceptedTermsVersion("2026-09-17")
    }

    /// Whether the split view is on by default. Defaults to off.
    var splitByDefault: Boolean by mutableStateOf(false)
        private set
    /**
     * A stored name that matches no SplitRestore constant falls back to REMEMBER_COMPANION through
     * enumOr in init.
     */
    var splitRestore: SplitRestore by mutableStateOf(SplitRestore.REMEMBER_COMPANION)
        private set
    var shelfCardActivation: ShelfCardActivation by mutableStateOf(ShelfCardActivation.ACTIVE_PANE)
        private set
    /**
     * Before init, and whenever HideOption.decode gets nothing to decode, the scope starts as the
     * full set of options.
     */
    var hideScope: Set<HideOption> by mutableStateOf(HideOption.entries.toSet())
        private set
    /**
     * Only the choice is stored; deviceRole is resolved from it on each read.
     */
    var deviceRoleChoice: DeviceRoleChoice by mutableStateOf(DeviceRoleChoice.AUTO)
        private set

    /// The device role resolved from the user's choice.
    val deviceRole: DeviceRole
        get() = DeviceRoles.resolve(deviceRoleChoice)

    /// The user's explicit pick, or null while unset.
    var themeBesideDefaultChoice: Boolean? by mutableStateOf(null)
        private set

    /// An explicit pick always wins; unset, it is on for desktops only.
    val themeBesideDefault: Boolean
        get() = themeBesideDefaultChoice ?: (deviceRole == DeviceRole.DESKTOP)

    /// Whether the device layout has been applied once.
    var deviceLayoutApplied: Boolean by mutableStateOf(false)
        private set
    /**
     * A placeholder until init decodes the stored layout against the resolved device role.
     */
    var toolbarLayout: ToolbarLayout by mutableStateOf(ToolbarLayout.beforeRoles)
        private set

    /// The reading text size factor, 1.0 by default.
    var readingTextScale: Float by mutableStateOf(1f)
        private set
    /**
     * Stored as two separate keys, one for the family name and one for the line-spacing name, and
     * each falls back on its own in init.
     */
    var readingTypeface: ReadingTypeface by mutableStateOf(ReadingTypeface.DEFAULT)
        private set
    var readAloudRate: Float by mutableStateOf(1f)
        private set
    var readingSplitPdf: Boolean by mutableStateOf(false)
        private set
    var language: AppLanguage by mutableStateOf(AppLanguage.SYSTEM)
        private set
    var appearance: Appearance by mutableStateOf(Appearance.SYSTEM)
        private set

    /// Whether PDF pages render dark.
    var darkPdfPages: Boolean by mutableStateOf(false)
        private set

    /// Whether the e-ink optimized rendering is on. Unset, it follows the platform's
    /// e-ink panel detection.
    var einkOptimized: Boolean by mutableStateOf(false)
        private set

    /// Reading mode's own appearance, apart from the app's.
    var readingAppearance: Appearance by mutableStateOf(Appearance.SYSTEM)
        private set

    /// Open papers straight into reading mode.
    var defaultOpenReading: Boolean by mutableStateOf(false)
        private set
    var inkSyncEnabled: Boolean by mutableStateOf(true)
        private set
    var defaultInkOn: Boolean by mutableStateOf(false)
        private set
    var findStickyOnly: Boolean by mutableStateOf(false)
        private set
    var handwritingSearchEnabled: Boolean by mutableStateOf(true)
        private set
    var scrollDirection: ScrollDirection by mutableStateOf(ScrollDirection.VERTICAL)
        private set
    var stickyPanelMultiOpen: Boolean by mutableStateOf(false)
        private set
    var libraryPanelOpen: Boolean by mutableStateOf(true)
        private set

    /// The figure render resolution, one of [FIGURE_DPI_CHOICES].
    var figureDpi: Int by mutableStateOf(DEFAULT_FIGURE_DPI)
        private set

    /// The library panel width.
    var libraryPanelWidth: Float by mutableStateOf(DEFAULT_LIBRARY_PANEL_WIDTH)
        private set
    var splitPreference: SplitPreference by mutableStateOf(SplitPreference.AUTO)
        private set
    var findTintColor: FindTintColor by mutableStateOf(FindTintColor.RED)
        private set

    /// The reading translation target language tag, or null while unset.
    var readingTranslationTarget: String? by mutableStateOf(null)
        private set

    /// The share of the pane split, 0.5 an even split.
    var paneSplitFraction: Float by mutableStateOf(0.5f)
        private set

    /// Reading mode's split share, stored apart from [paneSplitFraction].
    var readingSplitShare: Float by mutableStateOf(0.42f)
        private set

    /// Whether the halves of the reading split are swapped.
    var readingSplitSwapped: Boolean by mutableStateOf(false)
        private set
    var readerSectionOrder: List<ReaderSection> by mutableStateOf(ReaderSectionOrder.DEFAULT)
        private set

    /// The user's key bindings, defaulted to the factory map until init reads them.
    var keyMap: KeyMap by mutableStateOf(KeyMap.factory)
        private set

    /// The hint keys already shown.
    var hintsSeen: Set<String> by mutableStateOf(emptySet())
        private set

    /// Whether hints are turned off altogether.
    var hintsDisabled: Boolean by mutableStateOf(false)
        private set

    /// The last release the user saw "what's new" for, or null if none is stored.
    var whatsNewLastSeen: Int? by mutableStateOf(null)
        private set
    var launches: Int by mutableStateOf(0)
        private set

    /**
     * Also used by init in place of a stored width that is not finite or is not above zero.
     */
    const val DEFAULT_LIBRARY_PANEL_WIDTH = 360f
    const val DEFAULT_FIGURE_DPI = 300

    /// The figure render resolutions on offer.
    val FIGURE_DPI_CHOICES: List<Int> = listOf(150, 300, 600)

    /**
     * Stored as the enum's raw value rather than its name, both in init and in
     * updateWatchFolderMode.
     */
    var watchFolderMode: WatchFolderMode by mutableStateOf(WatchFolderMode.IMPORT_ONLY)
        private set

    /// The stored rename template; blank means the locale's default template.
    var renameTemplate: String by mutableStateOf("")
        private set

    /**
     * Worked out on every read from the current default locale. For example, a stored "" yields
     * that locale's template, while any non-blank template is returned unchanged.
     */
    val renameTemplateOrDefault: String
        get() = renameTemplate.ifBlank { PaperFilenameDefaults.template(Locale.getDefault()) }

    var renameNetworkLookup: Boolean by mutableStateOf(true)
        private set
    var renameAsciiOnly: Boolean by mutableStateOf(false)
        private set

    /**
     * Builds a new settings object on each read, from the template (or its locale default) and the
     * two rename flags.
     */
    val renameSettings: PaperRenameSettings
        get() = PaperRenameSettings(renameTemplateOrDefault, renameNetworkLookup, renameAsciiOnly)

    /// The layout defaults version seeded by [seedLayoutDefaults].
    const val LAYOUT_DEFAULTS_VERSION = 1

    /**
     * Safe to call more than once, since a second call returns at once. The order matters:
     * freshInstall is computed before any write; the layout defaults are seeded before the toolbar
     * and theme keys are read; and deviceRoleChoice is loaded before toolbarLayout, because the
     * resolved role is passed to the decoder.
     */
    fun init(context: Context) {
        if (::prefs.isInitialized) return
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If this were checked after the install id was committed, the file would never look
        // empty, and seedLayoutDefaults would put the older defaults onto brand-new installs.
        val freshInstall = prefs.all.isEmpty()  // before anything here writes a key
        installId = prefs.getString(Keys.INSTALL_ID, null)
            ?: UUID.randomUUID().toString().also {
                // Uses commit, which writes synchronously, so the new id is on disk before init
                // goes on.
                prefs.edit().putString(Keys.INSTALL_ID, it).commit()
            }
        // Must run before the toolbar and theme keys below are read, so that any keys it seeds are
        // picked up in the same launch.
        seedLayoutDefaults(prefs, freshInstall)
        analyticsSharing = prefs.getBoolean(Keys.ANALYTICS_SHARING, true)
        welcomeDone = prefs.getBoolean(Keys.ONBOARDING_DONE, false)
        acceptedTermsVersion = prefs.getString(Keys.ACCEPTED_TERMS_VERSION, null)

        splitByDefault = readSplitByDefault(prefs)
        splitRestore = enumOr(prefs.getString(Keys.SPLIT_RESTORE, null), SplitRestore.REMEMBER_COMPANION)
        shelfCardActivation = enumOr(
            prefs.getString(Keys.SHELF_CARD_ACTIVATION, null),
            ShelfCardActivation.ACTIVE_PANE
        )
        // Read ahead of toolbarLayout, because deviceRole is derived from this choice and is
        // passed to ToolbarLayout.decode.
        deviceRoleChoice = DeviceRoleChoice.of(prefs.getString(Keys.DEVICE_ROLE, null))
        // Checks contains first, because getBoolean on its own cannot tell a stored false from a
        // missing key. Here a missing key means null, and the device default then applies.
        themeBesideDefaultChoice =
            if (prefs.contains(Keys.THEME_BESIDE_DEFAULT)) {
                prefs.getBoolean(Keys.THEME_BESIDE_DEFAULT, false)
            } else {
                null
            }
        deviceLayoutApplied = prefs.getBoolean(Keys.DEVICE_LAYOUT_APPLIED, false)
        toolbarLayout = ToolbarLayout.decode(
            prefs.getString(Keys.TOOLBAR_ORDER, null),
            prefs.getString(Keys.TOOLBAR_ENABLED, null),
            prefs.getString(Keys.TOOLBAR_KNOWN, null),
            deviceRole
        )
        hideScope = HideOption.decode(prefs.getString(Keys.HIDE_SCOPE, null))
        readingTextScale = prefs.getFloat(
            Keys.READING_TEXT_SCALE,
            1f
        )
        // Convert a scale stored before it was relative to the system text scale, once;
        // the flag marks the conversion as done.
        if (!prefs.getBoolean(Keys.READING_TEXT_SCALE_RELATIVE, false)) {
            // The flag goes into the same edit, so the conversion runs at most once. When no scale
            // is stored, only the flag is written, and any scale saved later is already treated as
            // relative.
            val edit = prefs.edit().putBoolean(Keys.READING_TEXT_SCALE_RELATIVE, true)
            if (prefs.contains(Keys.READING_TEXT_SCALE)) {
                // Replaces the live state too, not just the stored value, so this launch already
                // uses the converted scale.
                readingTextScale = ReadingScale.migrated(readingTextScale, WindowsSettings.textScaleFactor())
                edit.putFloat(Keys.READING_TEXT_SCALE, readingTextScale)
            }
            edit.apply()
        }

        readingTypeface = ReadingTypeface(
            family = enumOr(prefs.getString(Keys.READING_TYPEFACE, null), ReadingTypeface.Family.STANDARD),
            lineSpacing = enumOr(
                prefs.getString(Keys.READING_LINE_SPACING, null),
                ReadingTypeface.LineSpacing.STANDARD
            ),
        )
        readAloudRate = prefs.getFloat(Keys.READ_ALOUD_RATE, 1f)
        readingSplitPdf = prefs.getBoolean(Keys.READING_SPLIT_PDF, false)
        language = readLanguage(prefs)
        appearance = enumOr(prefs.getString(Keys.APPEARANCE, null), Appearance.SYSTEM)
        // Unlike einkOptimized below, a missing key here just means false.
        darkPdfPages = prefs.getBoolean(Keys.DARK_PDF_PAGES, false)
        // An explicit stored choice wins; otherwise follow the platform's e-ink detection.
        einkOptimized = if (prefs.contains(Keys.EINK_OPTIMIZED)) {
            prefs.getBoolean(Keys.EINK_OPTIMIZED, false)
        } else {
            // Consulted only while no explicit choice is stored. Once updateEinkOptimized writes
            // the key, this detection is never used again.
            DesktopPlatform.isEinkPanel()
        }
        readingAppearance = enumOr(prefs.getString(Keys.READING_APPEARANCE, null), Appearance.SYSTEM)
        defaultOpenReading = prefs.getBoolean(Keys.DEFAULT_OPEN_READING, false)
        inkSyncEnabled = prefs.getBoolean(Keys.INK_SYNC_ENABLED, true)
        defaultInkOn = prefs.getBoolean(Keys.INK_ENABLED, false)
        findStickyOnly = prefs.getBoolean(Keys.FIND_STICKY_ONLY, false)
        handwritingSearchEnabled = prefs.getBoolean(Keys.HANDWRITING_SEARCH, true)
        stickyPanelMultiOpen = prefs.getBoolean(Keys.STICKY_PANEL_MULTI_OPEN, false)
        scrollDirection = ScrollDirection.decode(prefs.getString(Keys.SCROLL_DIRECTION, null))
        libraryPanelOpen = prefs.getBoolean(Keys.LIBRARY_PANEL_OPEN, true)
        // For example, a stored 200 is not among 150, 300 and 600, so figureDpi becomes 300.
        val storedDpi = prefs.getInt(Keys.FIGURE_DPI, DEFAULT_FIGURE_DPI)
        figureDpi = if (storedDpi in FIGURE_DPI_CHOICES) storedDpi else DEFAULT_FIGURE_DPI
        val storedWidth = prefs.getFloat(Keys.LIBRARY_PANEL_WIDTH, DEFAULT_LIBRARY_PANEL_WIDTH)
        // For example, a stored NaN, 0 or -20 each give 360.
        libraryPanelWidth =
            if (storedWidth.isFinite() && storedWidth > 0) storedWidth else DEFAULT_LIBRARY_PANEL_WIDTH
        splitPreference = enumOr(prefs.getString(Keys.SPLIT_DIRECTION, null), SplitPreference.AUTO)
        findTintColor = enumOr(prefs.getString(Keys.FIND_TINT_COLOR, null), FindTintColor.RED)
        readingTranslationTarget = prefs.getString(Keys.READING_TRANSLATION_TARGET, null)
        // share() drops values that are not strictly between 0 and 1. For example, a stored 1.0
        // gives 0.5, and for the reading split it gives 0.42.
        paneSplitFraction = share(Keys.PANE_SPLIT_FRACTION, 0.5f)
        readingSplitShare = share(Keys.READING_SPLIT_SHARE, 0.42f)
        readingSplitSwapped = prefs.getBoolean(Keys.READING_SPLIT_SWAPPED, false)
        readerSectionOrder = ReaderSectionOrder.decode(prefs.getString(Keys.READER_SECTION_ORDER, null))
        keyMap = KeyMap.decode(prefs.getString(Keys.KEY_BINDINGS, null))

        watchFolderMode = WatchFolderMode.fromRawValue(prefs.getString(Keys.WATCH_FOLDER_MODE, null))
        // These three keys are written as literals here and again in the rename update methods, so
        // both spots must use the same strings.
        renameTemplate = prefs.getString("bradania.rename.template", null) ?: ""
        renameNetworkLookup = prefs.getBoolean("bradania.rename.networkLookup", true)
        renameAsciiOnly = prefs.getBoolean("bradania.rename.asciiOnly", false)
        // Copied with toSet, so the state does not share the set instance that SharedPreferences
        // returns.
        hintsSeen = prefs.getStringSet(Keys.HINTS_SEEN, null)?.toSet() ?: emptySet()
        hintsDisabled = prefs.getBoolean(Keys.HINTS_DISABLED, false)
        // -1 marks "nothing stored", and any negative value also becomes null. For example, a
        // missing key gives -1 and therefore null, while a stored 7 stays 7.
        val storedWhatsNew = prefs.getInt(Keys.WHATS_NEW_LAST_SEEN, -1)
        whatsNewLastSeen = if (storedWhatsNew >= 0) storedWhatsNew else null
        launches = prefs.getInt(Keys.LAUNCHES, 0)
    }

    /// Set the reading translation target; null removes the stored one.
    fun updateReadingTranslationTarget(value: String?) {
        readingTranslationTarget = value
        prefs.edit().apply {
            if (value == null) {
                remove(Keys.READING_TRANSLATION_TARGET)
            } else {
                putString(Keys.READING_TRANSLATION_TARGET, value)
            }
        }.apply()
    }

    fun updateHintsSeen(keys: Set<String>) {
        // Replaces the whole set, so callers must pass every key seen so far, not just the new
        // ones.
        hintsSeen = keys
        prefs.edit().putStringSet(Keys.HINTS_SEEN, keys).apply()
    }

    fun updateHintsDisabled(value: Boolean) {
        hintsDisabled = value
        prefs.edit().putBoolean(Keys.HINTS_DISABLED, value).apply()
    }

    fun updateWhatsNewLastSeen(release: Int) {
        whatsNewLastSeen = release
        prefs.edit().putInt(Keys.WHATS_NEW_LAST_SEEN, release).apply()
    }

    fun noteLaunch() {
        // Counts up from the value init loaded and writes the result back. For example, with 4
        // launches loaded, this stores 5.
        launches = launches + 1
        prefs.edit().putInt(Keys.LAUNCHES, launches).apply()
    }

    /// A saved split share, defaulted when the stored one is not finite or outside (0, 1).
    private fun share(key: String, fallback: Float): Float {
        // For example, with fallback 0.5: a stored 0.3 is returned as is, while 0, 1, 1.5 and NaN
        // all return 0.5.
        val v = prefs.getFloat(key, fallback)
        return if (v.isFinite() && v > 0f && v < 1f) v else fallback
    }

    /// The enum constant with the given name, or the fallback when it is null or unknown.
    private inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
        name?.let { runCatching { enumValueOf<E>(it) }.getOrNull() } ?: fallback

    /// The stored split-by-default flag, false when unset.
    internal fun readSplitByDefault(prefs: SharedPreferences): Boolean {
        // Takes the preferences as a parameter instead of reading the object's own field.
        return prefs.getBoolean(Keys.SPLIT_DEFAULT, false)
    }

    /// Apply the layout defaults once per [LAYOUT_DEFAULTS_VERSION]. An existing install
    /// without a stored toolbar layout or theme choice is given the pre-role toolbar
    /// layout and the theme choice off; a fresh install gets neither.
    internal fun seedLayoutDefaults(prefs: SharedPreferences, freshInstall: Boolean) {
        // Stops once the stored version has reached the current one. An install with no stored
        // version reads 0 and goes on.
        if (prefs.getInt(Keys.LAYOUT_DEFAULTS_VERSION, 0) >= LAYOUT_DEFAULTS_VERSION) return
        // The version is written on every path, fresh installs included, so the seeding below
        // happens at most once per version.
        val edit = prefs.edit().putInt(Keys.LAYOUT_DEFAULTS_VERSION, LAYOUT_DEFAULTS_VERSION)
        // Fresh installs skip the seeding. Their toolbar then decodes from nothing against the
        // device role, and the theme choice stays unset so it follows the device role.
        if (!freshInstall) {
            if (!prefs.contains(Keys.TOOLBAR_ORDER)) {
                val baseline = ToolbarLayout.beforeRoles
                // Writes all three toolbar keys together, so that init's decode sees a complete
                // stored layout.
                edit.putString(Keys.TOOLBAR_ORDER, baseline.encodeOrder())
                    .putString(Keys.TOOLBAR_ENABLED, baseline.encodeEnabled())
                    .putString(Keys.TOOLBAR_KNOWN, baseline.encodeKnown())
            }
            if (!prefs.contains(Keys.THEME_BESIDE_DEFAULT)) {
                edit.putBoolean(Keys.THEME_BESIDE_DEFAULT, false)
            }
        }
        // Uses commit, so the version and any seeded keys are on disk before init reads them back.
        edit.commit()
    }

    /// The stored language, read from its tag.
    internal fun readLanguage(prefs: SharedPreferences): AppLanguage =
        AppLanguage.fromTag(prefs.getString(Keys.LANGUAGE, null))

    /// Set the app language and persist its tag.
    fun updateLanguage(value: AppLanguage) {
        // The comparison has to happen before the assignment below, otherwise the event would
        // never fire. Setting the current language again records nothing.
        if (value != language) {
            // Only the part of the tag before the first hyphen is reported. For example, the tag
            // "pt-BR" is sent as "pt".
            Analytics.settingChanged(Analytics.Setting.APP_LANGUAGE, value.tag.substringBefore('-'))
        }
        language = value
        prefs.edit().putString(Keys.LANGUAGE, value.tag).apply()
    }

    fun updateAppearance(value: Appearance) {
        if (value != appearance) {
            // Reports the lowercased constant name, while the stored value keeps the exact name
            // that enumOr in init needs.
            Analytics.settingChanged(Analytics.Setting.APPEARANCE, value.name.lowercase())
        }
        appearance = value
        prefs.edit().putString(Keys.APPEARANCE, value.name).apply()
    }

    fun updateDarkPdfPages(value: Boolean) {
        if (value != darkPdfPages) {
            // As with the other tracked settings, the event fires only on a real change, but the
            // value is written either way.
            Analytics.settingChanged(Analytics.Setting.PDF_DARK, value)
        }
        darkPdfPages = value
        prefs.edit().putBoolean(Keys.DARK_PDF_PAGES, value).apply()
    }

    fun updateEinkOptimized(value: Boolean) {
        if (value != einkOptimized) {
            Analytics.settingChanged(Analytics.Setting.EINK, value)
        }
        einkOptimized = value
        // Writing the key here means init will from now on use this stored value and ignore the
        // platform's e-ink detection.
        prefs.edit().putBoolean(Keys.EINK_OPTIMIZED, value).apply()
    }

    fun updateReadingAppearance(value: Appearance) {
        if (value != readingAppearance) {
            // Tracked apart from the app-wide appearance, and stored under its own key.
            Analytics.settingChanged(Analytics.Setting.READING_THEME, value.name.lowercase())
        }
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

    /// Persisted only once [init] has run; before that only the live state changes.
    fun updateHandwritingSearchEnabled(value: Boolean) {
        if (value != handwritingSearchEnabled) {
            Analytics.settingChanged(Analytics.Setting.HANDWRITING_SEARCH, value)
        }
        handwritingSearchEnabled = value
        // Guards the write, so this setter can be called before init without the lateinit field
        // throwing.
        if (::prefs.isInitialized) {
            prefs.edit().putBoolean(Keys.HANDWRITING_SEARCH, value).apply()
        }
    }

    fun updateStickyPanelMultiOpen(value: Boolean) {
        stickyPanelMultiOpen = value
        prefs.edit().putBoolean(Keys.STICKY_PANEL_MULTI_OPEN, value).apply()
    }

    fun updateScrollDirection(direction: ScrollDirection) {
        if (direction != scrollDirection) {
            // Stores the exact constant name that ScrollDirection.decode reads in init, while
            // analytics gets the lowercased name.
            Analytics.settingChanged(Analytics.Setting.SCROLL_MODE, direction.name.lowercase())
        }
        scrollDirection = direction
        prefs.edit().putString(Keys.SCROLL_DIRECTION, direction.name).apply()
    }

    fun updateAnalyticsSharing(enabled: Boolean) {
        // Changes only the stored flag and its state. Nothing in this method itself starts or
        // stops any event reporting.
        analyticsSharing = enabled
        prefs.edit().putBoolean(Keys.ANALYTICS_SHARING, enabled).apply()
    }

    fun markOnboardingDone() {
        // Sets only the welcome part. onboardingDone stays false until the current terms are also
        // accepted.
        welcomeDone = true
        prefs.edit().putBoolean(Keys.ONBOARDING_DONE, true).apply()
    }

    fun updateAcceptedTermsVersion(version: String) {
        acceptedTermsVersion = version
        prefs.edit().putString(Keys.ACCEPTED_TERMS_VERSION, version).apply()
    }

    fun updateSplitByDefault(enabled: Boolean) {
        if (enabled != splitByDefault) {
            // Reports "dual" for true and "single" for false, and only when the flag actually
            // changes.
            Analytics.settingChanged(Analytics.Setting.DEFAULT_LAYOUT, if (enabled) "dual" else "single")
        }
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
        // Writes all three encodings in one edit, so the stored order, enabled set and known set
        // always come from the same layout.
        prefs.edit().putString(Keys.TOOLBAR_ORDER, layout.encodeOrder())
            .putString(Keys.TOOLBAR_ENABLED, layout.encodeEnabled())
            .putString(Keys.TOOLBAR_KNOWN, layout.encodeKnown()).apply()
    }

    fun updateDeviceRoleChoice(choice: DeviceRoleChoice) {
        deviceRoleChoice = choice
        // Changing the choice immediately changes deviceRole, and with it themeBesideDefault while
        // no explicit theme pick is stored.
        prefs.edit().putString(Keys.DEVICE_ROLE, choice.name).apply()
    }

    /// Set the explicit pick; null removes it so the device default applies again.
    fun updateThemeBesideDefault(value: Boolean?) {
        themeBesideDefaultChoice = value
        val edit = prefs.edit()
        if (value == null) {
            edit.remove(Keys.THEME_BESIDE_DEFAULT)
        } else {
            edit.putBoolean(Keys.THEME_BESIDE_DEFAULT, value)
        }
        edit.apply()
    }

    fun noteDeviceLayoutApplied() {
        deviceLayoutApplied = true
        // Set only to true here; no method in this object clears it again.
        prefs.edit().putBoolean(Keys.DEVICE_LAYOUT_APPLIED, true).apply()
    }

    fun updateHideScope(scope: Set<HideOption>) {
        hideScope = scope
        prefs.edit().putString(Keys.HIDE_SCOPE, HideOption.encode(scope)).apply()
    }

    /// The stored reading-mode page for a document, or null when none is stored.
    fun readingResumePage(documentId: String): Int? {
        if (documentId.isEmpty()) return null
        // Only pages above zero are ever stored, so the default 0 means "none". For example, a
        // stored 12 gives 12, and a missing key gives null.
        return prefs.getInt(Keys.READING_RESUME_PAGE_PREFIX + documentId, 0).takeIf { it > 0 }
    }

    fun updateReadingResumePage(documentId: String, page: Int) {
        // Drops an empty id and any page of 0 or below, so readingResumePage never finds a value
        // it would treat as missing.
        if (documentId.isEmpty() || page <= 0) return
        prefs.edit().putInt(Keys.READING_RESUME_PAGE_PREFIX + documentId, page).apply()
    }

    fun updateReadingTextScale(scale: Float) {
        // An event is sent only when the scale moves into a different font-size band. A small
        // change that stays within one band reports nothing.
        if (Analytics.fontSizeBand(scale) != Analytics.fontSizeBand(readingTextScale)) {
            Analytics.settingChanged(Analytics.Setting.READING_FONT_SIZE, Analytics.fontSizeBand(scale))
        }
        readingTextScale = scale
        prefs.edit().putFloat(Keys.READING_TEXT_SCALE, scale).apply()
    }

    fun updateReadingTypeface(typeface: ReadingTypeface) {
        readingTypeface = typeface
        prefs.edit().putString(Keys.READING_TYPEFACE, typeface.family.name)
            .putString(Keys.READING_LINE_SPACING, typeface.lineSpacing.name).apply()
    }

    fun updateReadAloudRate(rate: Float) {
        readAloudRate = rate
        prefs.edit().putFloat(Keys.READ_ALOUD_RATE, rate).apply()
    }

    fun updateReadingSplitPdf(enabled: Boolean) {
        readingSplitPdf = enabled
        prefs.edit().putBoolean(Keys.READING_SPLIT_PDF, enabled).apply()
    }

    /// A resolution outside [FIGURE_DPI_CHOICES] falls back to [DEFAULT_FIGURE_DPI].
    fun updateFigureDpi(dpi: Int) {
        // For example, updateFigureDpi(200) stores and shows 300.
        val chosen = if (dpi in FIGURE_DPI_CHOICES) dpi else DEFAULT_FIGURE_DPI
        figureDpi = chosen
        prefs.edit().putInt(Keys.FIGURE_DPI, chosen).apply()
    }

    fun updateLibraryPanelOpen(open: Boolean) {
        libraryPanelOpen = open
        prefs.edit().putBoolean(Keys.LIBRARY_PANEL_OPEN, open).apply()
    }

    /// With [persist] false only the live state changes.
    fun updateLibraryPanelWidth(width: Float, persist: Boolean = true) {
        // The width is not checked here. init replaces a stored non-finite or non-positive width
        // with 360 on the next launch.
        libraryPanelWidth = width
        if (persist) {
            prefs.edit().putFloat(Keys.LIBRARY_PANEL_WIDTH, width).apply()
        }
    }

    fun updateFindTintColor(value: FindTintColor) {
        findTintColor = value
        prefs.edit().putString(Keys.FIND_TINT_COLOR, value.name).apply()
    }

    fun updateSplitPreference(value: SplitPreference) {
        if (value != splitPreference) {
            Analytics.settingChanged(
                Analytics.Setting.SPLIT_DIRECTION,
                when (value) {
                    SplitPreference.AUTO -> "auto"
                    SplitPreference.SIDE_BY_SIDE -> "horizontal"
                    SplitPreference.STACKED -> "vertical"
                }
            )
        }
        splitPreference = value
        prefs.edit().putString(Keys.SPLIT_DIRECTION, value.name).apply()
    }

    /// With [persist] false only the live state changes.
    fun updatePaneSplitFraction(fraction: Float, persist: Boolean = true) {
        // The fraction is not checked here. A stored 1.2 is replaced by 0.5 when init reads it
        // back through share().
        paneSplitFraction = fraction
        if (persist) {
            prefs.edit().putFloat(Keys.PANE_SPLIT_FRACTION, fraction).apply()
        }
    }

    /// With [persist] false only the live state changes.
    fun updateReadingSplitShare(share: Float, persist: Boolean = true) {
        // The share is not checked here either. A stored value outside (0, 1) comes back as 0.42
        // on the next launch.
        readingSplitShare = share
        if (persist) {
            prefs.edit().putFloat(Keys.READING_SPLIT_SHARE, share).apply()
        }
    }

    fun updateReadingSplitSwapped(swapped: Boolean) {
        readingSplitSwapped = swapped
        prefs.edit().putBoolean(Keys.READING_SPLIT_SWAPPED, swapped).apply()
    }

    fun updateReaderSectionOrder(order: List<ReaderSection>) {
        // Normalised once before both the state and the stored string, so the two always hold the
        // same order.
        val whole = ReaderSectionOrder.normalize(order)
        readerSectionOrder = whole
        prefs.edit().putString(Keys.READER_SECTION_ORDER, ReaderSectionOrder.encode(whole)).apply()
    }

    /// Persisted only once [init] has run; an empty encoding removes the stored bindings.
    fun updateKeyMap(map: KeyMap) {
        keyMap = map
        if (!::prefs.isInitialized) return
        val encoded = map.encode()
        prefs.edit().apply {
            // Removing the key means init's next KeyMap.decode receives null, rather than an empty
            // string.
            if (encoded.isEmpty()) {
                remove(Keys.KEY_BINDINGS)
            } else {
                putString(Keys.KEY_BINDINGS, encoded)
            }
        }.apply()
    }

    fun updateWatchFolderMode(value: WatchFolderMode) {
        if (value != watchFolderMode) {
            Analytics.settingChanged(Analytics.Setting.WATCH_FOLDER_MODE, value.rawValue)
        }
        watchFolderMode = value
        prefs.edit().putString(Keys.WATCH_FOLDER_MODE, value.rawValue).apply()
    }

    fun updateRenameTemplate(value: String) {
        // Trimmed before both the comparison and the write. For example, a template of only spaces
        // becomes "", which renameTemplateOrDefault treats as the locale default.
        val trimmed = value.trim()
        if (trimmed != renameTemplate) {
            Analytics.settingChanged(
                Analytics.Setting.RENAME_TEMPLATE,
                if (trimmed.isEmpty() || trimmed == PaperFilenameDefaults.template(Locale.getDefault())) {
                    "default"
                } else {
                    "custom"
                }
            )
        }
        renameTemplate = trimmed
        // Stores the trimmed text, so init reads back exactly what is held in state.
        prefs.edit().putString("bradania.rename.template", trimmed).apply()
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
     * Not mirrored in Compose state: it reads prefs on every access, so nothing recomposes when it
     * changes. It returns null when no bounds were ever stored.
     */
    val windowBounds: WindowBounds?
        get() = prefs.getString(Keys.WINDOW_BOUNDS, null)?.let(WindowBounds::parse)

    fun updateWindowBounds(bounds: WindowBounds) {
        // There is no state field to update. The next read of windowBounds parses this stored
        // encoding.
        prefs.edit().putString(Keys.WINDOW_BOUNDS, bounds.encode()).apply()
    }
}
