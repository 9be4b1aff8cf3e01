/*
 * Keeps the app's user settings in one private SharedPreferences file and exposes each one as a
 * property backed by singletonStateOf, with a private setter so that writes go only through the
 * update and note functions. init must run before anything else. It opens the file, mints an
 * install id, seeds layout defaults once per version, then loads every property, replacing
 * missing, unknown or out-of-range stored values with fallbacks. Each updater sets the in-memory
 * value first and then queues a write with apply, and many also report the change to
 * Analytics.settingChanged when the value differs. Getters such as welcomeAtLaunch,
 * themeBesideDefault and renameSettings recombine stored values on every read. Most updaters touch
 * prefs unconditionally; the handwriting search, margin comments and key map updaters test
 * ::prefs.isInitialized first.
 */
package com.bradania.mendeley.ui

import com.bradania.zotero.ui.PageColor
import com.bradania.zotero.ui.PdfPageLook
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.i18n.AppLanguage
import com.bradania.zotero.ui.singletonStateOf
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
 * [SharedPreferences]-backed app settings. Each value is mirrored in Compose state so the UI
 * recomposes on change; the `update…` functions change the state and persist it.
 */
object AppPrefs {
    /**
     * Name of the single preferences file that init opens in private mode; every key in Keys, and
     * every literal key used below, lives in this file.
     */
    private const val PREFS = "app"

    /**
     * Assigned once by init. Reading it earlier throws UninitializedPropertyAccessException, which
     * is why init and three updaters test ::prefs.isInitialized before using it.
     */
    private lateinit var prefs: SharedPreferences

    /** A random install-scoped id, minted and committed on the first [init]. */
    lateinit var installId: String
        private set

    /** Read from the stored `analytics_id`, or minted and committed synchronously on first use. */
    val analyticsId: String
        get() = AnalyticsId.readOrMint(
            { runCatching { prefs.getString(Keys.ANALYTICS_ID, null) }.getOrNull() },
            { prefs.edit().putString(Keys.ANALYTICS_ID, it).commit() },
        )

    /**
     * Starts true, and init keeps it true unless a stored false is found; updateAnalyticsSharing
     * is the only other writer.
     */
    var analyticsSharing: Boolean by singletonStateOf(true)
        private set

    /**
     * Persisted under the onboarding_done key. markOnboardingDone only ever sets it to true, so
     * nothing here turns it back off.
     */
    var welcomeDone: Boolean by singletonStateOf(false)
        private set

    var welcomeLeftOpen: Boolean by singletonStateOf(false)
        private set

    /** The Welcome screen shows at launch until it is done, or when it was left open. */
    val welcomeAtLaunch: Boolean
        get() = !welcomeDone || welcomeLeftOpen

    /**
     * Null until terms are accepted. termsAccepted passes this string to LegalTerms.isCurrent, so
     * an older stored version counts as not accepted.
     */
    var acceptedTermsVersion: String? by singletonStateOf<String?>(null)
        private set

    /** `true` once Welcome is done and the current terms have been accepted. */
    val onboardingDone: Boolean
        get() = welcomeDone && termsAccepted

    val termsAccepted: Boolean
        get() = LegalTerms.isCurrent(acceptedTermsVersion)

    /**
     * Stores a fixed version string through updateAcceptedTermsVersion, so termsAccepted turns
     * true only when LegalTerms treats that exact string as current.
     */
    fun acceptTerms() {
        updateAcceptedTermsVersion("2026-09-17")
    }

    var splitByDefault: Boolean by singletonStateOf(false)
        private set

    /**
     * Stored by enum name. init turns a missing or unrecognised name back into REMEMBER_COMPANION
     * through enumOr.
     */
    var splitRestore: SplitRestore by singletonStateOf(SplitRestore.REMEMBER_COMPANION)
        private set

    var shelfCardActivation: ShelfCardActivation by singletonStateOf(ShelfCardActivation.ACTIVE_PANE)
        private set

    /**
     * Holds every HideOption until init decodes the stored string, and updateHideScope re-encodes
     * the whole set on each change.
     */
    var hideScope: Set<HideOption> by singletonStateOf(HideOption.entries.toSet())
        private set

    var showsFileAnnotations: Boolean by singletonStateOf(true)
        private set

    /**
     * AUTO until init parses the stored name with DeviceRoleChoice.of. deviceRole below resolves
     * it on every read rather than caching the result.
     */
    var deviceRoleChoice: DeviceRoleChoice by singletonStateOf(DeviceRoleChoice.AUTO)
        private set

    val deviceRole: DeviceRole
        get() = DeviceRoles.resolve(deviceRoleChoice)

    /** The stored choice, or null when none has been made and the device role decides. */
    var themeBesideDefaultChoice: Boolean? by singletonStateOf<Boolean?>(null)
        private set

    /** On when chosen; without a choice, on only for a desktop device role. */
    val themeBesideDefault: Boolean
        get() = themeBesideDefaultChoice ?: (deviceRole == DeviceRole.DESKTOP)

    /**
     * Only ever set to true, by noteDeviceLayoutApplied; nothing in this object resets it.
     */
    var deviceLayoutApplied: Boolean by singletonStateOf(false)
        private set

    /**
     * Before init this is the pre-role layout. init replaces it by decoding the stored order,
     * enabled and known strings against the current deviceRole.
     */
    var toolbarLayout: ToolbarLayout by singletonStateOf(ToolbarLayout.beforeRoles)
        private set

    /**
     * After init this is always in the relative form, because init runs the one-time migration
     * before any caller can read the value.
     */
    var readingTextScale: Float by singletonStateOf(1.0f)
        private set

    var readingTypeface: ReadingTypeface by singletonStateOf(ReadingTypeface.DEFAULT)
        private set

    var readAloudRate: Float by singletonStateOf(1.0f)
        private set

    var readingSplitPdf: Boolean by singletonStateOf(false)
        private set

    var language: AppLanguage by singletonStateOf(AppLanguage.SYSTEM)
        private set

    var appearance: Appearance by singletonStateOf(Appearance.SYSTEM)
        private set

    var darkPdfPages: Boolean by singletonStateOf(false)
        private set

    var pageColor: PageColor by singletonStateOf(PageColor.PAPER)
        private set

    val pdfPageLook: PdfPageLook
        get() = PdfPageLook(darkPdfPages, pageColor)

    var einkOptimized: Boolean by singletonStateOf(false)
        private set

    var readingAppearance: Appearance by singletonStateOf(Appearance.SYSTEM)
        private set

    var defaultOpenReading: Boolean by singletonStateOf(false)
        private set

    var inkSyncEnabled: Boolean by singletonStateOf(true)
        private set

    var defaultInkOn: Boolean by singletonStateOf(false)
        private set

    var findStickyOnly: Boolean by singletonStateOf(false)
        private set

    var handwritingSearchEnabled: Boolean by singletonStateOf(true)
        private set

    var scrollDirection: ScrollDirection by singletonStateOf(ScrollDirection.VERTICAL)
        private set

    var stickyPanelMultiOpen: Boolean by singletonStateOf(false)
        private set

    var marginComments: Boolean by singletonStateOf(false)
        private set

    var libraryPanelOpen: Boolean by singletonStateOf(true)
        private set

    /**
     * After init or updateFigureDpi this is always one of FIGURE_DPI_CHOICES.
     */
    var figureDpi: Int by singletonStateOf(DEFAULT_FIGURE_DPI)
        private set

    /**
     * init replaces a stored NaN, infinite, zero or negative width with the default, but
     * updateLibraryPanelWidth keeps whatever width it is given.
     */
    var libraryPanelWidth: Float by singletonStateOf(DEFAULT_LIBRARY_PANEL_WIDTH)
        private set

    var splitPreference: SplitPreference by singletonStateOf(SplitPreference.AUTO)
        private set

    var findTintColor: FindTintColor by singletonStateOf(FindTintColor.RED)
        private set

    var readingTranslationTarget: String? by singletonStateOf<String?>(null)
        private set

    /**
     * Loaded through share, so a stored value of 0, 1 or anything non-finite comes back as 0.5.
     */
    var paneSplitFraction: Float by singletonStateOf(0.5f)
        private set

    /**
     * Loaded through share with a fallback of 0.42, under the same open-interval rule as
     * paneSplitFraction.
     */
    var readingSplitShare: Float by singletonStateOf(0.42f)
        private set

    var readingSplitSwapped: Boolean by singletonStateOf(false)
        private set

    /**
     * Kept normalized by ReaderSectionOrder.normalize whenever updateReaderSectionOrder sets it.
     */
    var readerSectionOrder: List<ReaderSection> by singletonStateOf(ReaderSectionOrder.DEFAULT)
        private set

    var keyMap: KeyMap by singletonStateOf(KeyMap.factory)
        private set

    /**
     * Holds whatever set updateHintsSeen receives. The whole set is rewritten on each call, so a
     * caller adds a hint by passing the old set plus the new key.
     */
    var hintsSeen: Set<String> by singletonStateOf<Set<String>>(emptySet())
        private set

    var hintsDisabled: Boolean by singletonStateOf(false)
        private set

    /**
     * Null means none seen. The value is stored as an Int, and init reads a missing key as -1 and
     * maps any negative value to null.
     */
    var whatsNewLastSeen: Int? by singletonStateOf<Int?>(null)
        private set

    /**
     * Counts calls to noteLaunch. It starts from the stored total, so it is only meaningful after
     * init.
     */
    var launches: Int by singletonStateOf(0)
        private set

    /**
     * Fallback width for a missing or invalid stored panel width.
     */
    const val DEFAULT_LIBRARY_PANEL_WIDTH = 360f

    /**
     * Fallback density whenever a stored or requested value is not in FIGURE_DPI_CHOICES.
     */
    const val DEFAULT_FIGURE_DPI = 300

    /** Figure rasterization densities; any other stored or requested value falls back to [DEFAULT_FIGURE_DPI]. */
    val FIGURE_DPI_CHOICES: List<Int> = listOf(150, 300, 600)

    /**
     * Stored by its rawValue. init converts that back with WatchFolderMode.fromRawValue, including
     * when the key is missing.
     */
    var watchFolderMode: WatchFolderMode by singletonStateOf(WatchFolderMode.IMPORT_ONLY)
        private set

    /**
     * Kept trimmed by updateRenameTemplate. init reads a missing key as the empty string, which
     * renameTemplateOrDefault then treats as blank.
     */
    var renameTemplate: String by singletonStateOf("")
        private set

    /** The stored template, or the locale's default when it is blank. */
    val renameTemplateOrDefault: String
        get() = renameTemplate.ifBlank { PaperFilenameDefaults.template(Locale.getDefault()) }

    var renameNetworkLookup: Boolean by singletonStateOf(true)
        private set

    var renameAsciiOnly: Boolean by singletonStateOf(false)
        private set

    /**
     * Built fresh on each read, so with no stored template it carries whichever default matches
     * the locale at that moment.
     */
    val renameSettings: PaperRenameSettings
        get() = PaperRenameSettings(renameTemplateOrDefault, renameNetworkLookup, renameAsciiOnly)

    /**
     * seedLayoutDefaults compares this with the stored number and runs only while the stored
     * number is lower; raising it makes the seeding run once more on every install.
     */
    const val LAYOUT_DEFAULTS_VERSION = 1

    /**
     * Loads every property from disk. The order matters: the install id and layout seeding come
     * before any reads, and deviceRoleChoice is loaded before toolbarLayout, whose decode uses
     * deviceRole.
     */
    fun init(context: Context) {
        // Later calls return at once, so values set by updaters after the first init are not
        // overwritten by a second load.
        if (::prefs.isInitialized) return
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Taken before the install id is written below, because that write would make every
        // install look non-empty.
        val freshInstall = prefs.all.isEmpty()
        // commit writes synchronously, so the minted id is on disk before init goes on; a later
        // run reads it back instead of minting another.
        installId = prefs.getString(Keys.INSTALL_ID, null)
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(Keys.INSTALL_ID, it).commit()
            }
        // Runs before the toolbar and theme-beside keys are read below, so those reads see any
        // values it seeds.
        seedLayoutDefaults(prefs, freshInstall)
        analyticsSharing = prefs.getBoolean(Keys.ANALYTICS_SHARING, true)
        welcomeDone = prefs.getBoolean(Keys.ONBOARDING_DONE, false)
        welcomeLeftOpen = prefs.getBoolean(Keys.WELCOME_LEFT_OPEN, false)
        acceptedTermsVersion = prefs.getString(Keys.ACCEPTED_TERMS_VERSION, null)
        splitByDefault = readSplitByDefault(prefs)
        splitRestore = enumOr(prefs.getString(Keys.SPLIT_RESTORE, null), SplitRestore.REMEMBER_COMPANION)
        shelfCardActivation = enumOr(
            prefs.getString(Keys.SHELF_CARD_ACTIVATION, null),
            ShelfCardActivation.ACTIVE_PANE,
        )
        deviceRoleChoice = DeviceRoleChoice.of(prefs.getString(Keys.DEVICE_ROLE, null))
        // contains separates "no choice" (null, so the device role decides) from a stored false,
        // which getBoolean alone cannot tell apart.
        themeBesideDefaultChoice = if (prefs.contains(Keys.THEME_BESIDE_DEFAULT)) {
            prefs.getBoolean(Keys.THEME_BESIDE_DEFAULT, false)
        } else {
            null
        }
        deviceLayoutApplied = prefs.getBoolean(Keys.DEVICE_LAYOUT_APPLIED, false)
        // Uses deviceRole, which was just resolved from deviceRoleChoice on the line above, to
        // decode the stored toolbar layout.
        toolbarLayout = ToolbarLayout.decode(
            prefs.getString(Keys.TOOLBAR_ORDER, null),
            prefs.getString(Keys.TOOLBAR_ENABLED, null),
            prefs.getString(Keys.TOOLBAR_KNOWN, null),
            deviceRole,
        )
        hideScope = HideOption.decode(prefs.getString(Keys.HIDE_SCOPE, null))
        showsFileAnnotations = prefs.getBoolean(Keys.SHOWS_FILE_ANNOTATIONS, true)
        readingTextScale = prefs.getFloat(Keys.READING_TEXT_SCALE, 1.0f)
        // One-time migration of a stored text scale to the relative form.
        if (!prefs.getBoolean(Keys.READING_TEXT_SCALE_RELATIVE, false)) {
            // The flag goes into the same edit whether or not a scale was stored, so a fresh
            // install is marked as migrated without any conversion taking place.
            val edit = prefs.edit().putBoolean(Keys.READING_TEXT_SCALE_RELATIVE, true)
            if (prefs.contains(Keys.READING_TEXT_SCALE)) {
                // Only a scale that is actually on disk is converted, using the current
                // WindowsSettings.textScaleFactor, and the converted value replaces the old one in
                // the same edit.
                readingTextScale = ReadingScale.migrated(readingTextScale, WindowsSettings.textScaleFactor())
                edit.putFloat(Keys.READING_TEXT_SCALE, readingTextScale)
            }
            edit.apply()
        }
        // The family and the line spacing are stored under separate keys, and each falls back to
        // STANDARD on its own.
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
        // Without a stored choice, e-ink optimisation follows the panel type.
        einkOptimized = if (prefs.contains(Keys.EINK_OPTIMIZED)) {
            prefs.getBoolean(Keys.EINK_OPTIMIZED, false)
        } else {
            DesktopPlatform.isEinkPanel
        }
        readingAppearance = enumOr(prefs.getString(Keys.READING_APPEARANCE, null), Appearance.SYSTEM)
        defaultOpenReading = prefs.getBoolean(Keys.DEFAULT_OPEN_READING, false)
        inkSyncEnabled = prefs.getBoolean(Keys.INK_SYNC_ENABLED, true)
        defaultInkOn = prefs.getBoolean(Keys.INK_ENABLED, false)
        findStickyOnly = prefs.getBoolean(Keys.FIND_STICKY_ONLY, false)
        handwritingSearchEnabled = prefs.getBoolean(Keys.HANDWRITING_SEARCH, true)
        stickyPanelMultiOpen = prefs.getBoolean(Keys.STICKY_PANEL_MULTI_OPEN, false)
        // Reads a literal key, which must stay equal to the one written in updateMarginComments.
        marginComments = prefs.getBoolean("scholar.reader.marginComments", false)
        scrollDirection = ScrollDirection.decode(prefs.getString(Keys.SCROLL_DIRECTION, null))
        libraryPanelOpen = prefs.getBoolean(Keys.LIBRARY_PANEL_OPEN, true)
        // Example: a stored 200 is not in [150, 300, 600], so takeIf yields null and figureDpi
        // becomes 300.
        figureDpi = prefs.getInt(Keys.FIGURE_DPI, DEFAULT_FIGURE_DPI)
            .takeIf { it in FIGURE_DPI_CHOICES } ?: DEFAULT_FIGURE_DPI
        // Example: a stored 0f or NaN fails the check and becomes 360f, while 280f is kept.
        libraryPanelWidth = prefs.getFloat(Keys.LIBRARY_PANEL_WIDTH, DEFAULT_LIBRARY_PANEL_WIDTH)
            .takeIf { it.isFinite() && it > 0f } ?: DEFAULT_LIBRARY_PANEL_WIDTH
        splitPreference = enumOr(prefs.getString(Keys.SPLIT_DIRECTION, null), SplitPreference.AUTO)
        findTintColor = enumOr(prefs.getString(Keys.FIND_TINT_COLOR, null), FindTintColor.RED)
        readingTranslationTarget = prefs.getString(Keys.READING_TRANSLATION_TARGET, null)
        // Example: a stored 1.0 fails share's strict check and yields 0.5, while a stored 0.3 is
        // kept.
        paneSplitFraction = share(Keys.PANE_SPLIT_FRACTION, 0.5f)
        readingSplitShare = share(Keys.READING_SPLIT_SHARE, 0.42f)
        readingSplitSwapped = prefs.getBoolean(Keys.READING_SPLIT_SWAPPED, false)
        readerSectionOrder = ReaderSectionOrder.decode(prefs.getString(Keys.READER_SECTION_ORDER, null))
        keyMap = KeyMap.decode(prefs.getString(Keys.KEY_BINDINGS, null))
        watchFolderMode = WatchFolderMode.fromRawValue(prefs.getString(Keys.WATCH_FOLDER_MODE, null))
        // These three literal keys must match the ones written by the rename updaters further
        // down.
        renameTemplate = prefs.getString("bradania.rename.template", null) ?: ""
        renameNetworkLookup = prefs.getBoolean("bradania.rename.networkLookup", true)
        renameAsciiOnly = prefs.getBoolean("bradania.rename.asciiOnly", false)
        // toSet gives the state its own set, separate from the instance that getStringSet
        // returned.
        hintsSeen = prefs.getStringSet(Keys.HINTS_SEEN, null)?.toSet() ?: emptySet()
        hintsDisabled = prefs.getBoolean(Keys.HINTS_DISABLED, false)
        // -1 marks a missing key. Since updateWhatsNewLastSeen writes its argument unchecked, a
        // negative release written there is also read back as null.
        whatsNewLastSeen = prefs.getInt(Keys.WHATS_NEW_LAST_SEEN, -1).takeIf { it >= 0 }
        launches = prefs.getInt(Keys.LAUNCHES, 0)
    }

    /**
     * A null value removes the key, so the next init reads null back rather than some stored
     * placeholder.
     */
    fun updateReadingTranslationTarget(value: String?) {
        readingTranslationTarget = value
        prefs.edit().apply {
            if (value == null) remove(Keys.READING_TRANSLATION_TARGET)
            else putString(Keys.READING_TRANSLATION_TARGET, value)
        }.apply()
    }

    /**
     * Replaces the stored set as a whole; pass the complete set of seen keys, not just the new
     * one.
     */
    fun updateHintsSeen(keys: Set<String>) {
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

    /**
     * Adds one to the in-memory count loaded by init and writes the new total. Example: a stored 4
     * becomes 5, both in state and on disk.
     */
    fun noteLaunch() {
        launches = launches + 1
        prefs.edit().putInt(Keys.LAUNCHES, launches).apply()
    }

    /** A stored fraction strictly between 0 and 1, or [fallback]. */
    private fun share(key: String, fallback: Float): Float =
        prefs.getFloat(key, fallback).takeIf { it.isFinite() && it > 0f && it < 1f } ?: fallback

    /** The enum constant named [name], or [fallback] when it is missing or unknown. */
    private inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
        name?.let { runCatching { enumValueOf<E>(it) }.getOrNull() } ?: fallback

    /**
     * Takes prefs as a parameter instead of using the field, so it can be called with any
     * SharedPreferences instance.
     */
    internal fun readSplitByDefault(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(Keys.SPLIT_DEFAULT, false)

    /** Runs once per [LAYOUT_DEFAULTS_VERSION]. An existing install keeps the pre-role toolbar and
     *  theme-beside-off unless it already stored its own; a fresh install gets the role defaults. */
    internal fun seedLayoutDefaults(prefs: SharedPreferences, freshInstall: Boolean) {
        // An install whose stored version already reached LAYOUT_DEFAULTS_VERSION skips the
        // seeding; a missing key reads as 0 and lets it run.
        if (prefs.getInt(Keys.LAYOUT_DEFAULTS_VERSION, 0) >= LAYOUT_DEFAULTS_VERSION) return
        // The version is written in the same edit as the seeded values, so the two land together
        // when commit runs.
        val edit = prefs.edit().putInt(Keys.LAYOUT_DEFAULTS_VERSION, LAYOUT_DEFAULTS_VERSION)
        // A fresh install writes only the version number and keeps no toolbar or theme keys, so
        // init falls back to the role-based defaults.
        if (!freshInstall) {
            // An existing layout is never overwritten. Only an install that never stored a toolbar
            // gets the pre-role layout, written as the three strings that init decodes.
            if (!prefs.contains(Keys.TOOLBAR_ORDER)) {
                val layout = ToolbarLayout.beforeRoles
                edit.putString(Keys.TOOLBAR_ORDER, layout.encodeOrder())
                    .putString(Keys.TOOLBAR_ENABLED, layout.encodeEnabled())
                    .putString(Keys.TOOLBAR_KNOWN, layout.encodeKnown())
            }
            // Storing false makes themeBesideDefault ignore the device role for an install that
            // had no stored choice.
            if (!prefs.contains(Keys.THEME_BESIDE_DEFAULT)) {
                edit.putBoolean(Keys.THEME_BESIDE_DEFAULT, false)
            }
        }
        // commit runs synchronously, so init's reads right after this see the seeded keys.
        edit.commit()
    }

    internal fun readLanguage(prefs: SharedPreferences): AppLanguage =
        AppLanguage.fromTag(prefs.getString(Keys.LANGUAGE, null))

    /**
     * Analytics receives only the tag part before the first '-'. Example: "pt-BR" reports "pt",
     * and a tag with no '-' is reported whole.
     */
    fun updateLanguage(value: AppLanguage) {
        if (value != language) {
            Analytics.settingChanged(Analytics.Setting.APP_LANGUAGE, value.tag.substringBefore('-'))
        }
        language = value
        prefs.edit().putString(Keys.LANGUAGE, value.tag).apply()
    }

    /**
     * Reports the lowercase enum name, but only when the value actually changes; the write happens
     * either way.
     */
    fun updateAppearance(value: Appearance) {
        if (value != appearance) {
            Analytics.settingChanged(Analytics.Setting.APPEARANCE, value.name.lowercase())
        }
        appearance = value
        prefs.edit().putString(Keys.APPEARANCE, value.name).apply()
    }

    fun updateDarkPdfPages(value: Boolean) {
        if (value != darkPdfPages) {
            Analytics.settingChanged(Analytics.Setting.PDF_DARK, value)
        }
        darkPdfPages = value
        prefs.edit().putBoolean(Keys.DARK_PDF_PAGES, value).apply()
    }

    /**
     * Returns before writing when nothing changed. The analytics event fires only when changeWord,
     * given the previous colour, returns a word.
     */
    fun updatePageColor(value: PageColor) {
        if (value == pageColor) return
        value.changeWord(pageColor)?.let {
            Analytics.settingChanged(Analytics.Setting.PAGE_COLOR, it)
        }
        pageColor = value
        prefs.edit().putString(Keys.PAGE_COLOR, value.rawValue).apply()
    }

    fun updateEinkOptimized(value: Boolean) {
        if (value != einkOptimized) {
            Analytics.settingChanged(Analytics.Setting.EINK, value)
        }
        einkOptimized = value
        prefs.edit().putBoolean(Keys.EINK_OPTIMIZED, value).apply()
    }

    fun updateReadingAppearance(value: Appearance) {
        if (value != readingAppearance) {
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

    /** Updates the state even before [init]; only persists once prefs are loaded. */
    fun updateHandwritingSearchEnabled(value: Boolean) {
        if (value != handwritingSearchEnabled) {
            Analytics.settingChanged(Analytics.Setting.HANDWRITING_SEARCH, value)
        }
        handwritingSearchEnabled = value
        if (::prefs.isInitialized) {
            prefs.edit().putBoolean(Keys.HANDWRITING_SEARCH, value).apply()
        }
    }

    fun updateStickyPanelMultiOpen(value: Boolean) {
        stickyPanelMultiOpen = value
        prefs.edit().putBoolean(Keys.STICKY_PANEL_MULTI_OPEN, value).apply()
    }

    /** Updates the state even before [init]; only persists once prefs are loaded. */
    fun updateMarginComments(value: Boolean) {
        marginComments = value
        if (::prefs.isInitialized) {
            prefs.edit().putBoolean("scholar.reader.marginComments", value).apply()
        }
    }

    /**
     * Stored by enum name and decoded with ScrollDirection.decode in init; the analytics event
     * carries the lowercase name.
     */
    fun updateScrollDirection(direction: ScrollDirection) {
        if (direction != scrollDirection) {
            Analytics.settingChanged(Analytics.Setting.SCROLL_MODE, direction.name.lowercase())
        }
        scrollDirection = direction
        prefs.edit().putString(Keys.SCROLL_DIRECTION, direction.name).apply()
    }

    fun updateAnalyticsSharing(enabled: Boolean) {
        analyticsSharing = enabled
        prefs.edit().putBoolean(Keys.ANALYTICS_SHARING, enabled).apply()
    }

    /**
     * Writes true under the onboarding_done key; welcomeAtLaunch can still stay true afterwards if
     * welcomeLeftOpen is set.
     */
    fun markOnboardingDone() {
        welcomeDone = true
        prefs.edit().putBoolean(Keys.ONBOARDING_DONE, true).apply()
    }

    /**
     * Returns before writing when the value is unchanged, so repeated calls don't queue a write.
     */
    fun updateWelcomeLeftOpen(value: Boolean) {
        if (value == welcomeLeftOpen) return
        welcomeLeftOpen = value
        prefs.edit().putBoolean(Keys.WELCOME_LEFT_OPEN, value).apply()
    }

    fun updateAcceptedTermsVersion(version: String) {
        acceptedTermsVersion = version
        prefs.edit().putString(Keys.ACCEPTED_TERMS_VERSION, version).apply()
    }

    /**
     * The change is reported as "dual" or "single" rather than as the Boolean itself.
     */
    fun updateSplitByDefault(enabled: Boolean) {
        if (enabled != splitByDefault) {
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

    /**
     * All three strings go into one edit, so init never decodes an order from one layout mixed
     * with the enabled set from another.
     */
    fun updateToolbarLayout(layout: ToolbarLayout) {
        toolbarLayout = layout
        prefs.edit()
            .putString(Keys.TOOLBAR_ORDER, layout.encodeOrder())
            .putString(Keys.TOOLBAR_ENABLED, layout.encodeEnabled())
            .putString(Keys.TOOLBAR_KNOWN, layout.encodeKnown())
            .apply()
    }

    /**
     * Stored by enum name. deviceRole and themeBesideDefault pick up the new choice on their next
     * read, but toolbarLayout is not decoded again here.
     */
    fun updateDeviceRoleChoice(choice: DeviceRoleChoice) {
        deviceRoleChoice = choice
        prefs.edit().putString(Keys.DEVICE_ROLE, choice.name).apply()
    }

    /** A null value removes the stored choice, so the device role decides again. */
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

    /**
     * Persists true once; nothing here clears this flag.
     */
    fun noteDeviceLayoutApplied() {
        deviceLayoutApplied = true
        prefs.edit().putBoolean(Keys.DEVICE_LAYOUT_APPLIED, true).apply()
    }

    fun updateHideScope(scope: Set<HideOption>) {
        hideScope = scope
        prefs.edit().putString(Keys.HIDE_SCOPE, HideOption.encode(scope)).apply()
    }

    fun updateShowsFileAnnotations(value: Boolean) {
        showsFileAnnotations = value
        prefs.edit().putBoolean(Keys.SHOWS_FILE_ANNOTATIONS, value).apply()
    }

    /** The reading-mode page to resume [documentId] at, or null when none was stored. */
    fun readingResumePage(documentId: String): Int? {
        if (documentId.isEmpty()) return null
        return prefs.getInt(Keys.READING_RESUME_PAGE_PREFIX + documentId, 0).takeIf { it > 0 }
    }

    fun updateReadingResumePage(documentId: String, page: Int) {
        // Empty ids and non-positive pages are dropped, which matches readingResumePage treating
        // anything below 1 as no page.
        if (documentId.isEmpty() || page <= 0) return
        prefs.edit().putInt(Keys.READING_RESUME_PAGE_PREFIX + documentId, page).apply()
    }

    /**
     * Analytics fires only when the value crosses into another Analytics.fontSizeBand, so small
     * steps within one band report nothing.
     */
    fun updateReadingTextScale(scale: Float) {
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

    /**
     * Example: a request for 200 is stored as 300, so the state and the disk never hold a value
     * outside FIGURE_DPI_CHOICES.
     */
    fun updateFigureDpi(dpi: Int) {
        val chosen = if (dpi in FIGURE_DPI_CHOICES) dpi else DEFAULT_FIGURE_DPI
        figureDpi = chosen
        prefs.edit().putInt(Keys.FIGURE_DPI, chosen).apply()
    }

    fun updateLibraryPanelOpen(open: Boolean) {
        libraryPanelOpen = open
        prefs.edit().putBoolean(Keys.LIBRARY_PANEL_OPEN, open).apply()
    }

    /** The state always updates; [persist] = false skips the disk write, e.g. while dragging. */
    fun updateLibraryPanelWidth(width: Float, persist: Boolean = true) {
        libraryPanelWidth = width
        // While persist is false, only the state changes. If no persisted call follows, the next
        // init reloads the last width that was written.
        if (persist) {
            prefs.edit().putFloat(Keys.LIBRARY_PANEL_WIDTH, width).apply()
        }
    }

    fun updateFindTintColor(value: FindTintColor) {
        findTintColor = value
        prefs.edit().putString(Keys.FIND_TINT_COLOR, value.name).apply()
    }

    /**
     * The change is reported as "auto", "horizontal" or "vertical"; the stored value is still the
     * enum name.
     */
    fun updateSplitPreference(value: SplitPreference) {
        if (value != splitPreference) {
            Analytics.settingChanged(
                Analytics.Setting.SPLIT_DIRECTION,
                when (value) {
                    SplitPreference.AUTO -> "auto"
                    SplitPreference.SIDE_BY_SIDE -> "horizontal"
                    SplitPreference.STACKED -> "vertical"
                },
            )
        }
        splitPreference = value
        prefs.edit().putString(Keys.SPLIT_DIRECTION, value.name).apply()
    }

    /**
     * No range check is done here. A fraction outside (0, 1) still reaches the state and the disk,
     * but share turns it into 0.5 at the next init.
     */
    fun updatePaneSplitFraction(fraction: Float, persist: Boolean = true) {
        paneSplitFraction = fraction
        if (persist) {
            prefs.edit().putFloat(Keys.PANE_SPLIT_FRACTION, fraction).apply()
        }
    }

    /**
     * Same rule as updatePaneSplitFraction: share replaces an out-of-range stored value with 0.42
     * at the next init.
     */
    fun updateReadingSplitShare(share: Float, persist: Boolean = true) {
        readingSplitShare = share
        if (persist) {
            prefs.edit().putFloat(Keys.READING_SPLIT_SHARE, share).apply()
        }
    }

    fun updateReadingSplitSwapped(swapped: Boolean) {
        readingSplitSwapped = swapped
        prefs.edit().putBoolean(Keys.READING_SPLIT_SWAPPED, swapped).apply()
    }

    /**
     * The normalized list is both the state and what gets encoded, so memory and disk hold the
     * same order.
     */
    fun updateReaderSectionOrder(order: List<ReaderSection>) {
        val whole = ReaderSectionOrder.normalize(order)
        readerSectionOrder = whole
        prefs.edit().putString(Keys.READER_SECTION_ORDER, ReaderSectionOrder.encode(whole)).apply()
    }

    /** An empty encoding removes the stored bindings. Before [init] only the state changes. */
    fun updateKeyMap(map: KeyMap) {
        keyMap = map
        // A map set before init is replaced when init decodes the stored bindings.
        if (!::prefs.isInitialized) return
        val encoded = map.encode()
        prefs.edit().apply {
            if (encoded.isEmpty()) remove(Keys.KEY_BINDINGS)
            else putString(Keys.KEY_BINDINGS, encoded)
        }.apply()
    }

    /**
     * Stored and reported by rawValue, which init reads back with WatchFolderMode.fromRawValue.
     */
    fun updateWatchFolderMode(value: WatchFolderMode) {
        if (value != watchFolderMode) {
            Analytics.settingChanged(Analytics.Setting.WATCH_FOLDER_MODE, value.rawValue)
        }
        watchFolderMode = value
        prefs.edit().putString(Keys.WATCH_FOLDER_MODE, value.rawValue).apply()
    }

    /** Stores the trimmed template; empty means the locale's default. */
    fun updateRenameTemplate(value: String) {
        val trimmed = value.trim()
        if (trimmed != renameTemplate) {
            // Text that is empty or equal to the locale's default template is reported as
            // "default", anything else as "custom". The template itself is stored as given, after
            // trimming.
            val kind = if (trimmed.isEmpty() || trimmed == PaperFilenameDefaults.template(Locale.getDefault())) {
                "default"
            } else {
                "custom"
            }
            Analytics.settingChanged(Analytics.Setting.RENAME_TEMPLATE, kind)
        }
        renameTemplate = trimmed
        // The literal key must match the one init reads.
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
     * Read from disk on every access and not mirrored in state, so a change does not trigger
     * recomposition. It is null when nothing is stored; otherwise it is whatever
     * WindowBounds.parse returns.
     */
    internal val windowBounds: WindowBounds?
        get() = prefs.getString(Keys.WINDOW_BOUNDS, null)?.let { WindowBounds.parse(it) }

    /**
     * Writes only to disk; windowBounds reads the new value back on its next access.
     */
    internal fun updateWindowBounds(bounds: WindowBounds) {
        prefs.edit().putString(Keys.WINDOW_BOUNDS, bounds.encode()).apply()
    }

    /**
     * Names of the stored keys. Renaming one leaves values already stored under the old name
     * unread, so each key has to stay fixed.
     */
    private object Keys {
        const val INSTALL_ID = "install_id"
        const val ANALYTICS_ID = "analytics_id"
        const val ANALYTICS_SHARING = "analytics_sharing"
        /**
         * Backs welcomeDone.
         */
        const val ONBOARDING_DONE = "onboarding_done"
        const val WELCOME_LEFT_OPEN = "onboarding_welcome_left_open"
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
        const val SHOWS_FILE_ANNOTATIONS = "bradania.showsFileAnnotations"
        const val READING_TEXT_SCALE = "desktop.reading_text_scale"
        /**
         * Joined with a document id, which gives each document its own resume key.
         */
        const val READING_RESUME_PAGE_PREFIX = "readingModeResumePage."
        /**
         * Flag marking that the one-time text scale migration in init has already run.
         */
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
}
