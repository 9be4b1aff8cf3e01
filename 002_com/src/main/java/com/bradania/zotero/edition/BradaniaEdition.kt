package com.bradania.zotero.edition

import com.bradania.zotero.billing.PurchaseButtons

/**
 * The single switch that makes one codebase build either edition. Nothing else in the app
 * should test for "read" vs "zotero": it asks [current] instead.
 *
 * Per-edition identity is derived here.
 */
enum class BradaniaEdition(val serverName: String) {
    ZOTERO("zotero"),
    READ("read");

    /** Android applicationId of each edition. */
    val applicationId: String
        get() = when (this) {
            ZOTERO -> "com.bradania.zotero"
            READ -> "com.bradania.read"
        }

    /**
     * Must match NotesLink.SCHEME, which reads this value; place rejects links whose scheme
     * differs.
     */
    val urlScheme: String
        get() = when (this) {
            ZOTERO -> "bradania-zotero"
            READ -> "bradania-read"
        }

    val desktopAppName: String
        get() = when (this) {
            ZOTERO -> "Bradania for Zotero"
            READ -> "Bradania Read"
        }

    /** Linux package name. */
    val linuxPackageName: String
        get() = when (this) {
            ZOTERO -> "bradania-for-zotero"
            READ -> "bradania-read"
        }

    /** Desktop filename stem. */
    val desktopArtifactStem: String
        get() = when (this) {
            ZOTERO -> "Bradania-for-Zotero"
            READ -> "Bradania-Read"
        }

    /**
     * Zotero reuses the desktop stem "Bradania-for-Zotero"; Read uses its Linux package name
     * "bradania-read".
     */
    val linuxArtifactStem: String
        get() = when (this) {
            ZOTERO -> desktopArtifactStem
            READ -> linuxPackageName
        }

    /** Desktop data directory. */
    val desktopDataDirName: String
        get() = when (this) {
            ZOTERO -> "BradaniaZotero"
            READ -> "BradaniaRead"
        }

    /**
     * Lowercase and hyphenated, unlike the desktop directory name.
     */
    val linuxDataDirName: String
        get() = when (this) {
            ZOTERO -> "bradania-zotero"
            READ -> "bradania-read"
        }

    val desktopIconResource: String
        get() = when (this) {
            ZOTERO -> "icons/bradania.png"
            READ -> "icons/bradania-read.png"
        }

    /**
     * Keeps Zotero keys unchanged and gives Read its own, so both editions can share one store
     * without reading each other's values; "theme" becomes "theme.read" for Read.
     */
    fun key(key: String): String =
        when (this) {
            ZOTERO -> key
            READ -> key + DESKTOP_KEY_SUFFIX
        }

    /** Pro product id: the applicationId plus `.pro`. */
    val proProductId: String
        get() = applicationId + ".pro"

    /**
     * Client platform name. Zotero on Android reports plain `android`; everything else is
     * prefixed with the server name.
     */
    fun clientPlatform(os: String): String =
        if (this == ZOTERO && os == "android") os else "$serverName-$os"

    /** Platform name prefixed with the edition's server name. */
    fun appUpdatePlatform(os: String): String = "$serverName-$os"

    /** User-Agent product token. */
    val userAgentProduct: String
        get() = when (this) {
            ZOTERO -> "Bradania-Zotero"
            READ -> "Bradania-Read"
        }

    /**
     * Read gives "/read/", Zotero "/zotero/".
     */
    val sitePath: String
        get() = "/$serverName/"

    /**
     * Public "download the desktop app" link path: Zotero uses `/desktop/get/`, Read its
     * own site path.
     */
    val desktopLinkPath: String
        get() = when (this) {
            ZOTERO -> "/desktop/get/"
            READ -> sitePath
        }

    /** Download directory, named after the server name. */
    val downloadDirectory: String
        get() = serverName

    val apkFileName: String
        get() = when (this) {
            ZOTERO -> "Bradania-for-Zotero.apk"
            READ -> "Bradania-Read.apk"
        }

    /**
     * Release name issues are grouped by: Zotero uses fixed names for Android and desktop,
     * Read appends the platform.
     */
    fun sentryReleaseName(platform: String): String =
        when (this) {
            ZOTERO -> if (platform == "android") "bradania-android" else "bradania-zotero-desktop"
            READ -> "bradania-read-$platform"
        }

    /** Whether this edition signs in to a Zotero library account. */
    val hasLibraryAccount: Boolean get() = this == ZOTERO

    /** Whether this edition offers the reading guide. */
    val offersReadingGuide: Boolean get() = this == READ

    /** Reading-plan reminders come with the reading guide. */
    val remindsByReadingPlan: Boolean get() = offersReadingGuide

    /**
     * Tied to the reading guide, so it follows offersReadingGuide rather than being set on its
     * own.
     */
    val offersCourse: Boolean get() = offersReadingGuide

    /**
     * Also follows offersReadingGuide.
     */
    val offersMemorySheet: Boolean get() = offersReadingGuide

    /** Whether highlighted PDF text can be covered by an independent reading card layer. */
    val showsHiddenText: Boolean get() = this == READ

    /** Cards for PDFs not linked to Zotero are kept when there is no library account. */
    val keepsCardsForOwnPDFs: Boolean get() = !hasLibraryAccount

    /** Whether this edition writes the per-PDF student handoff JSON. */
    val writesStudentHandoff: Boolean get() = this == READ

    /** Whether this edition reads the per-PDF student handoff JSON. */
    val readsStudentHandoff: Boolean get() = this == ZOTERO

    /** Whether this edition offers local PDF organization. */
    val organizesOwnPDFs: Boolean get() = this == READ

    /** Whether this edition opens own PDFs for free. */
    val opensOwnPDFsFree: Boolean get() = this == READ

    /** Whether this edition offers the local document-image analysis flows. */
    val scansDocuments: Boolean get() = this == READ

    /**
     * Follows organizesOwnPDFs, so it is true only for READ.
     */
    val exportsStudyRecord: Boolean get() = organizesOwnPDFs

    /**
     * The same order for both editions.
     */
    val purchaseButtonsOrder: PurchaseButtons.Order
        get() = PurchaseButtons.Order.TRIAL_FIRST

    companion object {
        /** Suffix [key] appends for the Read edition. */
        const val DESKTOP_KEY_SUFFIX = ".read"

        /** Android resource suffix for the Read edition. */
        const val ANDROID_RESOURCE_SUFFIX = "_read"

        /** Test-only override of [current]. */
        @JvmStatic
        @Volatile
        var overrideForTests: BradaniaEdition? = null

        /**
         * The edition this program runs as: `-Dbradania.edition=read` gives READ; without it, ZOTERO.
         * overrideForTests wins over it.
         */
        private val built: BradaniaEdition = fromName(System.getProperty("bradania.edition") ?: "zotero")

        /**
         * Reads the volatile override on every call, so a test that sets or clears it changes the
         * edition for all later reads.
         */
        val current: BradaniaEdition get() = overrideForTests ?: built

        /**
         * Trims and lowercases before matching serverName, so " READ " gives READ; null, empty or
         * unknown names fall back to ZOTERO rather than failing.
         */
        fun fromName(name: String?): BradaniaEdition =
            BradaniaEdition.entries.firstOrNull { it.serverName == name?.trim()?.lowercase() }
                ?: ZOTERO
    }
}
