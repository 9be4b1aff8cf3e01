package com.bradania.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.export.NotesFolderBackfill
import com.bradania.desktop.export.NotesLinkInbox
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.LibraryAdd
import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.library.UserActivity
import com.bradania.desktop.paperadd.ScoutAddDialogs
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.session.AppSession
import com.bradania.desktop.similar.SimilarPassages
import com.bradania.desktop.ui.help.DesktopWhatsNew
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.HintLayer
import com.bradania.desktop.ui.help.WhatsNewDialog
import com.bradania.desktop.ui.help.whatsNewAtLaunch
import com.bradania.desktop.watch.WatchFolder
import com.bradania.desktop.webdav.DesktopWebDav
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperLocator
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.help.WhatsNew
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.update.AppUpdatePolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import androidx.compose.runtime.snapshotFlow

/** Quiet period after launch before the What's New moment may appear. */
private const val WHATS_NEW_SETTLE_MILLIS = 2_000L

/** The cadence at which the contextual hints are ticked. */
private const val HINT_TICK_MILLIS = 500L

/** The smallest library at which the row-menu hint is offered. */
private const val ROW_MENU_MIN_PAPERS = 5

/** Root composable. Welcome first; then the two-pane workspace. */
@Composable
fun BradaniaApp(
    session: AppSession,
    workspace: Workspace,
    /** Focus target of the library search box. */
    searchFocus: FocusRequester,
    settingsOpen: Boolean,
    onSettingsOpenChange: (Boolean) -> Unit,
    /** Renders a paper into a pane. */
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    /** The shortcuts dialog's open state, hoisted to the caller. */
    shortcutsOpen: Boolean = false,
    onShortcutsOpenChange: (Boolean) -> Unit = {},
    /** The window's library panel state. */
    libraryPanel: LibraryPanelState = remember { LibraryPanelState() },
    /** Quits the whole app. The app-update gate is shown only when this is set; it is also handed to the
     *  terms re-consent dialog. */
    onQuit: (() -> Unit)? = null,
) {
    // Seeded once from the persisted welcome flag; finishing the welcome flips it locally.
    var showWelcome by remember { mutableStateOf(!AppPrefs.welcomeDone) }

    // The library exists only while an account is connected, and is rebuilt when the account changes.
    val scope = rememberCoroutineScope()
    // The account key, not the account itself, drives every per-account rebuild below. An
    // anonymous key still yields a shelf, watch folder and indexer, but no library, because the
    // library checks activeId separately.
    val accountKey = AccountStore.activeIdOrAnonymous
    val library =
        remember(accountKey) {
            if (AccountStore.activeId != null) {
                DesktopLibrary(DesktopPlatform.context, scope)
            } else {
                null
            }
        }
    // The local shelf, rebuilt per account.
    val shelf = remember(accountKey) { LocalShelf(DesktopPlatform.context) }

    // Start the library once it exists.
    LaunchedEffect(library) { library?.start() }

    // "Add a PDF or folder to Mendeley", bound to the connected account like the library above
    // (null while no account). A successful add opens the paper and tells the library panel.
    val add =
        remember(library) {
            // activeId is read again here, because the library may exist while the value differs
            // from the key. Without both a library and an account id there is no add flow.
            val accountId = AccountStore.activeId
            if (library != null && accountId != null) {
                LibraryAdd.forAccount(DesktopPlatform.context, scope, library, accountId) { doc ->
                    workspace.open(doc, null, false, library::noteOpened, via = Analytics.OpenVia.ADD)
                    libraryPanel.paperOpened()
                }
            } else {
                null
            }
        }
    // The active add flow is published on entry. On dispose the same instance is handed back, so a
    // rebuilt flow for a new account replaces it.
    DisposableEffect(add) {
        LibraryAdd.active = add
        onDispose { releaseLibraryAdd(add) }
    }
    LaunchedEffect(add) { add?.start() }

    // Let the workspace locate papers through the cross-paper index and the library's documents.
    LaunchedEffect(library, workspace) {
        workspace.locator = PaperLocator(
            { CrossPaperIndex(DesktopPlatform.context).papers().map { it.openPaper } },
            { id ->
                library?.let { lib ->
                    lib.documents?.firstOrNull { it.id == id }?.let { it to lib.group?.id }
                }
            },
        )
    }

    // Open a pending notes link once the welcome is done and the library, if any, has loaded.
    val waitingLink = NotesLinkInbox.pending
    // Keyed on loaded so the link is retried once the library finishes loading. A null library (no
    // account) compares unequal to false and does not hold the link back.
    LaunchedEffect(waitingLink, showWelcome, library?.loaded) {
        // Only a library that exists and has not loaded defers the link. The welcome screen also
        // defers it, so a link that arrives during onboarding opens right after it.
        if (waitingLink == null || showWelcome || library?.loaded == false) return@LaunchedEffect
        NotesLinkInbox.take()?.let {
            workspace.openNotesLink(it)
            libraryPanel.paperOpened()
        }
    }

    // Backfill the notes folder once the library has loaded.
    LaunchedEffect(library?.loaded) {
        // Nothing happens until loaded is true. The backfill itself guards against running twice
        // in one launch.
        if (library?.loaded == true) NotesFolderBackfill.startOnceThisLaunch()
    }

    // Watch-folder auto-import, bound to the account and its library.
    val watch = remember(accountKey, library) { WatchFolder(DesktopPlatform.context, scope, library) }
    // This uses the same publish-and-release pairing as the add flow, per watch instance.
    DisposableEffect(watch) {
        WatchFolder.active = watch
        onDispose { releaseWatchFolder(watch) }
    }
    LaunchedEffect(watch) { watch.start() }

    // Keep this account's similar-passage index up to date.
    LaunchedEffect(accountKey) { SimilarPassages.keepIndexing(SimilarPassages.indexer(accountKey)) }

    // Rescan the watched folder whenever the window gains focus.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on focus, so this runs each time focus turns true. It also runs when the watch is
    // rebuilt while the window is focused.
    LaunchedEffect(watch, windowFocused) { if (windowFocused) watch.rescan() }
    // Sync the library each time the window gains focus.
    LaunchedEffect(library, windowFocused) { if (windowFocused) library?.syncOnFocus() }
    // Let the library follow this app's own writes.
    LaunchedEffect(library) { library?.followAppWrites() }
    // Closing settings may have changed the watched folder.
    LaunchedEffect(watch, settingsOpen) { if (!settingsOpen) watch.settingsChanged() }

    // Release the workspace when the account changes or this leaves the composition.
    DisposableEffect(accountKey) { onDispose { releaseWorkspace(workspace) } }

    // Per-account WebDAV cache work, on the IO dispatcher.
    LaunchedEffect(accountKey) { withContext(Dispatchers.IO) { DesktopWebDav.sweep(DesktopPlatform.context, accountKey) } }

    // Report which screen is showing.
    LaunchedEffect(showWelcome) {
        // This reports again on each welcome toggle.
        Analytics.screen(if (showWelcome) Analytics.Screen.ONBOARDING else Analytics.Screen.LIBRARY)
    }

    // Welcome first on launch; otherwise the main two-pane view.
    if (showWelcome) {
        WelcomeScreen(
            session = session,
            onFinished = { showWelcome = false },
        )
    } else {
        MainScreen(
            session = session,
            library = library,
            workspace = workspace,
            searchFocus = searchFocus,
            onSettings = { onSettingsOpenChange(true) },
            paneContent = paneContent,
            shelf = shelf,
            onShortcuts = { onShortcutsOpenChange(true) },
            libraryPanel = libraryPanel,
        )
    }

    // SETTINGS is a modal dialog over the current view. [settingsStart] is the category it opens on;
    // closing it resets that to General.
    var settingsStart by remember { mutableStateOf(SettingsCategory.GENERAL) }
    // settingsStart persists between openings. Only onClose puts it back to General, and the
    // shortcuts and WebDAV links set it before opening.
    if (settingsOpen) {
        SettingsDialog(
            session = session,
            onClose = {
                onSettingsOpenChange(false)
                settingsStart = SettingsCategory.GENERAL
                // The keys go back to the focused pane.
                workspace.selectPane(workspace.focused)
            },
            // Reload the workspace.
            onCacheChanged = {
                workspace.clear()
                workspace.restore()
            },
            initialCategory = settingsStart,
        )
    }

    // KEYBOARD SHORTCUTS dialog. Opening it counts as using the shortcuts feature; "Open settings"
    // closes it and opens SETTINGS on the Shortcuts category.
    if (shortcutsOpen) {
        // This sits inside the dialog branch, so it fires each time the dialog enters the
        // composition.
        LaunchedEffect(Unit) { HintCenter.featureUsed(HintId.SHORTCUTS) }
        ShortcutsDialog(
            onDismiss = { onShortcutsOpenChange(false) },
            onOpenSettings = {
                onShortcutsOpenChange(false)
                settingsStart = SettingsCategory.SHORTCUTS
                onSettingsOpenChange(true)
            },
        )
    }

    // The add-to-Mendeley progress and prompts.
    AddToMendeleyDialogs(add)
    // Papers arriving by an add link, once the library is loaded (at once when signed out).
    ScoutAddDialogs(library, ready = library?.loaded ?: true) { doc ->
        workspace.open(doc, null, false, { id -> library?.noteOpened(id) }, via = Analytics.OpenVia.ADD)
        libraryPanel.paperOpened()
    }

    // WebDAV dialogs; their settings link opens SETTINGS on the Sync category.
    WebDavBrowserDialogs(workspace, add, onOpenSettings = {
        settingsStart = SettingsCategory.SYNC
        onSettingsOpenChange(true)
    }, onDownloaded = { libraryPanel.paperOpened() }, scope = scope)

    // The subscription dialog.
    PaywallDialog(session)

    // The terms re-consent prompt, once the welcome is done.
    if (!showWelcome) {
        // Re-consent is gated behind the welcome here. The blocking check below evaluates the same
        // gate regardless of the welcome.
        if (LegalTerms.gate(AppPrefs.welcomeDone, AppPrefs.acceptedTermsVersion) == LegalTerms.Gate.RECONSENT) {
            TermsConsentDialog(onQuit = onQuit)
        }
    }

    // The app-update gate, only in a window that can quit the app.
    if (onQuit != null) {
        AppUpdateGate(onQuit = onQuit)
    }

    // Any modal UI that the help overlays must not appear over.
    val blocking = settingsOpen || shortcutsOpen || Paywall.context != null ||
        LibraryAdd.signInNotice || DesktopWebDav.browse != null ||
        (add != null && add.state != LibraryAdd.State.Idle) ||
        LegalTerms.gate(AppPrefs.welcomeDone, AppPrefs.acceptedTermsVersion) == LegalTerms.Gate.RECONSENT ||
        (onQuit != null &&
            (
                DesktopAppUpdate.checker.decision.kind == AppUpdatePolicy.Kind.REQUIRED ||
                    DesktopAppUpdate.checker.pendingRecommendation != null
                ))
    // This is 0 while there is no library or its documents are not loaded yet.
    HelpOverlays(showWelcome = showWelcome, blocking = blocking, libraryCount = library?.documents?.size ?: 0)
}

/**
 * The app's help surfaces: the What's New moment and the contextual-hint layer.
 *
 *  - What's New is checked once at launch, after [settleMillis] and once nothing is blocking, and
 *    never while the welcome shows. The launch decision may record the newest entry as seen.
 *  - Its own card counts as blocking for the hint layer.
 *  - Contextual hints are offered from the second launch on; the row-menu hint only from
 *    [ROW_MENU_MIN_PAPERS] papers. Hints tick every [HINT_TICK_MILLIS].
 */
@Composable
fun HelpOverlays(
    showWelcome: Boolean,
    blocking: Boolean,
    libraryCount: Int,
    settleMillis: Long = WHATS_NEW_SETTLE_MILLIS,
) {
    // A non-null value means the card is on screen. It is remembered, so it is lost if
    // HelpOverlays leaves the composition.
    var whatsNew by remember { mutableStateOf<WhatsNew.Launch?>(null) }
    // Every other modal, plus the What's New card itself.
    val blocked = blocking || whatsNew != null
    // Pushed to the hint center on every composition.
    SideEffect { HintCenter.setBlockingUi(blocked) }
    // The What's New coroutine below is keyed only on showWelcome. This lets it read the latest
    // blocked value without restarting every time a dialog opens or closes.
    val currentBlocked by rememberUpdatedState(blocked)
    // --- What's New — once per launch.
    LaunchedEffect(showWelcome) {
        if (showWelcome) return@LaunchedEffect
        if (!HintCenter.automatic || !HintCenter.started) {
            return@LaunchedEffect
        }
        delay(settleMillis)
        // Wait until nothing blocks.
        snapshotFlow { currentBlocked }.first { !it }
        val launch = whatsNewAtLaunch(AppPrefs.whatsNewLastSeen)
        // The newest entry may be recorded as seen even when the card is not shown. A skipped
        // launch then does not resurface it later.
        launch.recordNow?.let { AppPrefs.updateWhatsNewLastSeen(it) }
        if (launch.show) {
            // The hint center learns of the card before it is composed. The blocking flag catches
            // up on the next SideEffect.
            HintCenter.setWhatsNewShownThisLaunch(true)
            whatsNew = launch
            Analytics.whatsNewShown(
                DesktopWhatsNew.catalog.latest,
                Analytics.WhatsNewVia.LAUNCH,
            )
        }
    }

    // --- Contextual hints, from the second launch on.
    LaunchedEffect(showWelcome, libraryCount >= ROW_MENU_MIN_PAPERS) {
        // The first launch, where launches is below 2, is left to onboarding, with no hints.
        if (showWelcome || AppPrefs.launches < 2) return@LaunchedEffect
        HintCenter.offer(HintId.SHORTCUTS)
        if (libraryCount >= ROW_MENU_MIN_PAPERS) {
            HintCenter.offer(
                HintId.LIBRARY_ROW_MENU,
            )
        }
    }

    // Mark features already in use from their current state, then tick the hints periodically.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the check runs once. If the hint center is not started or automatic at
        // first composition, hints never tick for this composition.
        if (!HintCenter.automatic || !HintCenter.started) {
            return@LaunchedEffect
        }
        if (AppPrefs.defaultOpenReading) {
            HintCenter.featureUsed(
                HintId.READING_MODE,
            )
        }
        if (NotesFolder.folder != null) {
            HintCenter.featureUsed(
                HintId.NOTES_FOLDER,
            )
        }
        // The loop ends only when the effect leaves the composition and its coroutine is
        // cancelled.
        while (true) {
            delay(HINT_TICK_MILLIS)
            HintCenter.tick(
                HintCenter.env(
                    UserActivity.isActive(1000L),
                ),
            )
        }
    }

    // Closing records the catalog's latest entry, not the launch's own recordNow value.
    whatsNew?.let { launch ->
        WhatsNewDialog(
            cards = launch.cards,
            more = launch.more,
            onClose = {
                AppPrefs.updateWhatsNewLastSeen(
                    DesktopWhatsNew.catalog.latest,
                )
                whatsNew = null
            },
        )
    }
    HintLayer()
}

/**
 * Installs the bundled sample paper into the local shelf, opens it as a cached document in the
 * [workspace] and refreshes the [shelf]. Does nothing when the install yields no paper.
 */
suspend fun openSamplePaper(
    workspace: Workspace,
    shelf: LocalShelf,
) {
    // A null install returns before anything is opened or refreshed.
    val paper = SamplePaper.install(DesktopPlatform.context) ?: return
    workspace.openCached(paper, Analytics.OpenVia.SAMPLE)
    shelf.refresh()
}

/** Withdraws the published add flow on dispose, unless a newer flow already replaced it. */
private fun releaseLibraryAdd(add: LibraryAdd?) {
    if (LibraryAdd.active === add) LibraryAdd.active = null
}

/** Withdraws the published watch folder on dispose, unless a newer one already replaced it. */
private fun releaseWatchFolder(watch: WatchFolder) {
    if (WatchFolder.active === watch) WatchFolder.active = null
}

/** Clears the open panes when the account changes or the app leaves the composition. */
private fun releaseWorkspace(workspace: Workspace) {
    workspace.clear()
}
