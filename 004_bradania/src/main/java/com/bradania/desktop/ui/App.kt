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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalWindowInfo

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.export.NotesFolderBackfill
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.LibraryAdd
import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.library.UserActivity
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.session.AppSession
import com.bradania.desktop.similar.SimilarPassages
import com.bradania.desktop.translation.TranslationShareConsent
import com.bradania.desktop.ui.help.DesktopWhatsNew
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.HintLayer
import com.bradania.desktop.ui.help.WhatsNewDialog
import com.bradania.desktop.ui.help.whatsNewAtLaunch
import com.bradania.desktop.watch.WatchFolder
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperLocator
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.export.NotesLink
import com.bradania.zotero.help.HintId
import com.bradania.zotero.help.WhatsNew
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.update.AppUpdatePolicy
import com.bradania.zotero.zotero.AccountStore

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Desktop root: the welcome screen on first launch, otherwise the main screen, plus Settings,
 * keyboard shortcuts and the app-level dialogs. [notesLinks] streams notes-folder links, handled
 * once the library's first load is done.
 *
 * The help overlays layer on top of everything and observe the [HintCenter].
 */
@Composable
fun BradaniaApp(
    session: AppSession,
    workspace: Workspace,
    searchFocus: FocusRequester,
    settingsOpen: Boolean,
    onSettingsOpenChange: (Boolean) -> Unit,
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    shortcutsOpen: Boolean = false,
    onShortcutsOpenChange: (Boolean) -> Unit = {},
    libraryPanel: LibraryPanelState = remember { LibraryPanelState() },
    /** Quits the app; handed to the terms and update dialogs. */
    onQuit: (() -> Unit)? = null,
    notesLinks: ReceiveChannel<String>? = null,
) {
    var showWelcome by remember { mutableStateOf(!AppPrefs.welcomeDone) }
    val scope = rememberCoroutineScope()
    // keyed to the account: signing in or out builds a fresh library and shelf; signed out there
    // is no library.
    val accountKey = AccountStore.activeIdOrAnonymous
    val library = remember(accountKey) {
        // Keyed to accountKey but tested on activeId: the anonymous key yields no library.
        if (AccountStore.activeId == null) null
        else DesktopLibrary(DesktopPlatform.context, scope)
    }
    val shelf = remember(accountKey) { LocalShelf(DesktopPlatform.context) }
    LaunchedEffect(library) { library?.start() }

    // add to Zotero: one controller per signed-in library, installed as the active instance while
    // composed. A filed paper opens in the workspace.
    val add = remember(library) {
        // Read again here because remember(library) runs after the account may have changed; both
        // must be non-null to build a controller.
        val account = AccountStore.activeId
        if (library != null && account != null) {
            LibraryAdd.forAccount(
                DesktopPlatform.context, scope, library, account,
                onFiled = { doc ->
                    workspace.open(doc, null, false, library::download, via = Analytics.OpenVia.ADD)
                    libraryPanel.paperOpened()
                },
            )
        } else null
    }
    DisposableEffect(add) {
        LibraryAdd.setActive(add)
        // Clears the active instance only if it is still this one; when the key changes, the new
        // controller may already have been installed and must not be wiped.
        onDispose { if (LibraryAdd.active === add) LibraryAdd.setActive(null) }
    }
    LaunchedEffect(add) { add?.start() }

    // cross-paper jumps: the workspace locates papers through the cross-paper index and the
    // library's documents.
    LaunchedEffect(library, workspace) {
        // The locator is replaced whenever the library or workspace changes, so find always
        // searches the current library's documents.
        workspace.locator = PaperLocator(
            open = {
                CrossPaperIndex(DesktopPlatform.context).papers().map { it.openPaper }
            },
            find = { key ->
                library?.documents?.firstOrNull { doc -> doc.id == key }?.let { doc ->
                    doc to library?.group?.id
                }
            },
        )
    }

    // once the library's first load is done, backfill the notes folder.
    val notesFolder = NotesFolder.folder
    LaunchedEffect(library, notesFolder) {
        if (library == null || notesFolder == null) return@LaunchedEffect
        // Backfill needs the loaded documents, so it waits for the first load; a library or folder
        // change cancels the wait and starts over.
        library.firstLoad.await()
        NotesFolderBackfill.run(NotesFolderBackfill.of(library))
    }

    // notes-folder links open the linked paper; drained after the library's first load.
    LaunchedEffect(library, notesLinks) {
        // With no library (signed out) the first-load wait is skipped and links are handled at
        // once.
        if (notesLinks == null) return@LaunchedEffect
        library?.firstLoad?.await()
        // Iterating the channel suspends between links and ends only when the channel closes or
        // the effect is cancelled by a key change; links that NotesLink.place rejects are skipped
        // without counting.
        for (link in notesLinks) {
            val place = NotesLink.place(link) ?: continue
            Analytics.featureUsed(Analytics.Feature.NOTES_FOLDER_LINK)
            workspace.openSource(
                NoteSource.linkedFrom(place),
                null,
                null,
                Analytics.OpenVia.NOTES_LINK,
            )
            libraryPanel.paperOpened()
        }
    }

    // watched-folder sync, rebuilt per account and library.
    val watch = remember(accountKey, library) {
        WatchFolder(DesktopPlatform.context, scope, library)
    }
    DisposableEffect(watch) {
        WatchFolder.setActive(watch)
        // Same ownership check as for the add controller: a replacement watcher installed
        // meanwhile stays active.
        onDispose { if (WatchFolder.active === watch) WatchFolder.setActive(null) }
    }
    LaunchedEffect(watch) { watch.start() }

    // background similar-passages indexing for the current account.
    LaunchedEffect(accountKey) {
        SimilarPassages.keepIndexing(SimilarPassages.indexer(accountKey))
    }

    // whenever the window comes back to the front, rescan the watched folder...
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Runs on each focus change; only the transition to focused rescans, and a new watcher while
    // focused rescans once too.
    LaunchedEffect(watch, windowFocused) {
        if (windowFocused) watch.rescan()
    }
    // ...and check the library for changes.
    LaunchedEffect(library, windowFocused) { if (windowFocused) library?.checkForChanges() }

    // closing Settings lets the watcher pick up changed settings.
    LaunchedEffect(watch, settingsOpen) {
        // Also runs once at start and whenever the watcher is rebuilt while Settings is closed.
        if (!settingsOpen) watch.settingsChanged()
    }
    // drops the workspace's search hook when the account changes.
    DisposableEffect(accountKey) { onDispose { workspace.onOpenSearch = null } }

    // report the visible screen
    LaunchedEffect(showWelcome) {
        Analytics.screen(if (showWelcome) Analytics.Screen.ONBOARDING else Analytics.Screen.LIBRARY)
    }

    if (showWelcome) {
        WelcomeScreen(
            session,
            onDone = { showWelcome = false },
            onOpenSample = {
                showWelcome = false
                scope.launch { openSamplePaper(workspace, shelf) }
            },
        )
    } else {
        MainScreen(
            session, library, workspace, searchFocus,
            onOpenSettings = { onSettingsOpenChange(true) },
            paneContent = paneContent,
            shelf = shelf,
            onOpenShortcuts = { onShortcutsOpenChange(true) },
            libraryPanel = libraryPanel,
        )
    }

    // targeted Settings requests — consumed once, so reopening Settings from the menu starts at
    // General again
    var settingsStart by remember { mutableStateOf(SettingsCategory.GENERAL) }
    // The request is consumed inside the effect, so the next composition sees null and the effect
    // leaves composition. A repeated request for the same category after consumption starts a
    // fresh effect.
    SettingsRequest.category?.let { category ->
        LaunchedEffect(category) {
            settingsStart = category
            // Consumed before opening, so closing and reopening Settings from the menu starts at
            // General rather than the requested category.
            SettingsRequest.consume()
            onSettingsOpenChange(true)
        }
    }
    if (settingsOpen) {
        SettingsDialog(
            session,
            onClose = { onSettingsOpenChange(false); settingsStart = SettingsCategory.GENERAL },
            // a reset clears the open workspace, then restores it from the cleared state
            onReset = { workspace.clear(); workspace.restore() },
            scrollTo = settingsStart,
        )
    }
    if (shortcutsOpen) {
        // opening the dialog counts as using the shortcuts feature
        LaunchedEffect(Unit) { HintCenter.featureUsed(HintId.SHORTCUTS) }
        ShortcutsDialog(
            onClose = { onShortcutsOpenChange(false) },
            onOpenSettings = {
                onShortcutsOpenChange(false)
                settingsStart = SettingsCategory.SHORTCUTS
                onSettingsOpenChange(true)
            },
        )
    }

    // the add-to-Zotero dialogs of this controller
    AddToZoteroDialogs(add)

    // the paywall, app-level so it covers the welcome screen too
    PaywallDialog(session)

    // translation-sharing consent prompt
    TranslationShareConsentPrompt()

    // updated terms pending: ask for re-consent — off the welcome screen
    if (!showWelcome &&
        LegalTerms.gate(AppPrefs.welcomeDone, AppPrefs.acceptedTermsVersion) == LegalTerms.Gate.RECONSENT
    ) TermsConsentDialog(onQuit = onQuit)

    // the update gate, only where the app can quit
    onQuit?.let { AppUpdateGate(onQuit = it) }

    // help overlays over everything; they hold back while any of these is up
    val blocking = settingsOpen || shortcutsOpen || Paywall.context != null ||
            LibraryAdd.signInNotice || TranslationShareConsent.asking ||
            (add != null && add.state != LibraryAdd.State.Idle) ||
            // the re-consent dialog must not be covered by the launch "What's New"
            LegalTerms.gate(AppPrefs.welcomeDone, AppPrefs.acceptedTermsVersion) == LegalTerms.Gate.RECONSENT ||
            // a required or recommended update notice is showing
            (onQuit != null && (
                    DesktopAppUpdate.checker.decision.kind == AppUpdatePolicy.Kind.REQUIRED ||
                            DesktopAppUpdate.checker.pendingRecommendation != null))
    // Signed out, the library count is 0, so the row-menu hint is never offered.
    HelpOverlays(showWelcome, blocking, libraryCount = library?.documents?.size ?: 0)
}

/** Wait before the launch "What's New" may surface. */
private const val WHATS_NEW_SETTLE_MILLIS = 2_000L
/** Interval between hint environment ticks. */
private const val HINT_TICK_MILLIS = 500L
/** Library size from which the row-menu hint is offered. */
private const val ROW_MENU_MIN_PAPERS = 5

/** The hint and "What's New" layer: shows the launch "What's New" once nothing blocks, offers
 *  the launch hints, ticks the hint environment and draws the hint layer. [settleMillis] is the
 *  wait before the launch popup. */
@Composable
internal fun HelpOverlays(
    showWelcome: Boolean,
    blocking: Boolean,
    /** Papers in the library; the row-menu hint needs [ROW_MENU_MIN_PAPERS]. */
    libraryCount: Int = 0,
    settleMillis: Long = WHATS_NEW_SETTLE_MILLIS,
) {
    // the "What's New" launch being shown, or null
    var whatsNew by remember { mutableStateOf<WhatsNew.Launch?>(null) }
    // A shown "What's New" counts as blocking too, so hints stay paused while the dialog is up.
    val blocked = blocking || whatsNew != null
    // hint surfacing pauses while anything blocks
    SideEffect { HintCenter.blockingUi = blocked }
    // Without this wrapper the snapshotFlow below would capture the first-composition value of
    // blocked and never observe it clearing.
    val currentBlocked by rememberUpdatedState(blocked)

    // launch "What's New": after the settle wait and once nothing blocks; the seen version is
    // recorded when the launch asks for it
    LaunchedEffect(showWelcome) {
        // A welcome screen, manual hint mode or an unstarted HintCenter skips the launch popup for
        // this showWelcome value; finishing the welcome restarts the effect.
        if (showWelcome || !HintCenter.automatic || !HintCenter.started) return@LaunchedEffect
        delay(settleMillis)
        // Suspends until nothing blocks; whatsNew is still null here, so only the caller's
        // blocking flag can hold this back. Reading through rememberUpdatedState lets this effect,
        // keyed only to showWelcome, see the latest value without restarting.
        snapshotFlow { currentBlocked }.first { guarded -> !guarded }
        val launch = whatsNewAtLaunch(AppPrefs.whatsNewLastSeen)
        // The seen version may be recorded even when nothing is shown.
        launch.recordNow?.let { AppPrefs.updateWhatsNewLastSeen(it) }
        if (launch.show) {
            HintCenter.whatsNewShownThisLaunch = true
            whatsNew = launch
            Analytics.whatsNewShown(
                DesktopWhatsNew.catalog.latest,
                Analytics.WhatsNewVia.LAUNCH,
            )
        }
    }
    // launch hints from the second launch on; the row-menu hint only for a big library
    LaunchedEffect(showWelcome, libraryCount >= ROW_MENU_MIN_PAPERS) {
        // AppPrefs.launches below 2 means the first launch; hints wait until the second.
        if (showWelcome || AppPrefs.launches < 2) return@LaunchedEffect
        HintCenter.offer(HintId.SHORTCUTS)
        if (libraryCount >= ROW_MENU_MIN_PAPERS) HintCenter.offer(HintId.LIBRARY_ROW_MENU)
    }
    // hint environment ticks (user activity)
    LaunchedEffect(Unit) {
        // Keyed on Unit, so these checks run once per composition of the overlay; if hints are not
        // automatic and started then, ticking never begins.
        if (!HintCenter.automatic || !HintCenter.started) return@LaunchedEffect
        // already-known preferences resolve the launch hints before the first tick
        if (AppPrefs.defaultOpenReading) HintCenter.featureUsed(HintId.READING_MODE)
        if (NotesFolder.folder != null) HintCenter.featureUsed(HintId.NOTES_FOLDER)
        // Ticks every 500 ms until the overlay leaves composition; activity counts as active
        // within the last 1000 ms.
        while (true) {
            delay(HINT_TICK_MILLIS)
            HintCenter.tick(HintCenter.env(UserActivity.isActive(1000L)))
        }
    }
    whatsNew?.let { launch ->
        WhatsNewDialog(
            launch.cards, launch.more,
            onDismiss = {
                AppPrefs.updateWhatsNewLastSeen(DesktopWhatsNew.catalog.latest)
                whatsNew = null
            },
        )
    }
    HintLayer()
}

/** Installs the sample paper, opens it in the workspace and refreshes the shelf. */
suspend fun openSamplePaper(workspace: Workspace, shelf: LocalShelf) {
    // Returns without opening when the install yields null.
    val paper = SamplePaper.install(DesktopPlatform.context) ?: return
    workspace.openCached(paper, via = Analytics.OpenVia.SAMPLE)
    // Refreshed after opening so the shelf lists the newly installed sample.
    shelf.refresh()
}
