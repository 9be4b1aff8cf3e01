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
import com.bradania.desktop.companion.CompanionChooser
import com.bradania.desktop.course.DesktopCourse
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.export.NotesFolder
import com.bradania.desktop.export.NotesFolderBackfill
import com.bradania.desktop.handoff.StudentHandoffDesktop
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.LibraryAdd
import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.library.UserActivity
import com.bradania.desktop.platform.DesktopPlatform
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
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.billing.FirstPaperReadOffer
import com.bradania.zotero.billing.FirstPaperReadOfferEffect
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.PaywallContext
import com.bradania.zotero.course.CoursePaper
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.export.NotesLink
import com.bradania.zotero.help.HintId
import com.bradania.mendeley.help.WhatsNew
import com.bradania.zotero.observability.Analytics
import com.bradania.desktop.reader.NoteSource
import com.bradania.zotero.reader.ReadingModeOpenRequest
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.ui.AppPrefs
import com.bradania.mendeley.update.AppUpdatePolicy
import com.bradania.zotero.zotero.AccountStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ReceiveChannel

private const val WHATS_NEW_SETTLE_MILLIS = 2_000L
private const val HINT_TICK_MILLIS = 500L
private const val ROW_MENU_MIN_PAPERS = 5

/**
 * The desktop app. Takes the workspace and the open flags of the settings dialog and the shortcut
 * reference from the caller, and closes them from here.
 */
@Composable
fun BradaniaApp(
    session: AppSession,
    workspace: Workspace,
    searchFocus: FocusRequester,
    settingsOpen: Boolean,
    onSettingsOpenChange: (Boolean) -> Unit,
    // Draws an open paper in one side of the workspace.
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    shortcutsOpen: Boolean = false,
    onShortcutsOpenChange: (Boolean) -> Unit = {},
    // The lower library panel, shared with the caller.
    libraryPanel: LibraryPanelState = remember { LibraryPanelState() },
    // Quits the app; without it the update gate is not shown.
    onQuit: (() -> Unit)? = null,
    // `bradania://notes/` links delivered from outside the window. Null for windows that don't receive.
    notesLinks: ReceiveChannel<String>? = null,
) {
    val scope = rememberCoroutineScope()
    // Whether the welcome screen shows, seeded from the launch preference.
    var showWelcome by remember { mutableStateOf(AppPrefs.welcomeAtLaunch) }

    // The library: one per signed-in account. Keyed on the account so switching accounts rebuilds it.
    val accountKey = AccountStore.activeIdOrAnonymous
    val library = remember(accountKey) {
        // Null when no account is signed in. The shelf, watch and notes links then work without a
        // library.
        if (AccountStore.activeId == null) null else DesktopLibrary(DesktopPlatform.context, scope)
    }
    // The local shelf, rebuilt per account.
    val shelf = remember(accountKey) { LocalShelf(DesktopPlatform.context) }
    // Started from an effect, not from remember: composition may run more than once.
    LaunchedEffect(library) { library?.start() }
    // A paper whose open failed is opened again from this library when OpenRepairFirst asks for it.
    library?.let { lib -> OpenRepairFirstEffect(lib) { doc, onRepaired -> workspace.open(doc, lib.group?.id, false, lib::noteOpened, onSettled = onRepaired) } }

    // Add-to-Zotero: only for a signed-in account with a library. The account is pinned at build time.
    val add = remember(library) {
        // Read here so the importer stays pinned to the account active when the library was built,
        // even if AccountStore changes before the remember reruns.
        val accountId = AccountStore.activeId
        if (library == null || accountId == null) null
        else LibraryAdd.forAccount(DesktopPlatform.context, scope, library, accountId) { doc ->
            // Open what was just added.
            workspace.open(doc, null, false, library::noteOpened, via = Analytics.OpenVia.ADD)
            // An open from Add must put its paper on screen.
            libraryPanel.paperOpened()
        }
    }
    // The importer is process-wide, so the active one is announced, and withdrawn when it leaves.
    DisposableEffect(add) {
        LibraryAdd.active = add
        // Clear the slot only if it still holds this importer. Another window, or the importer
        // built for the next account, may already have claimed it, and clearing it unconditionally
        // would withdraw theirs.
        onDispose { if (LibraryAdd.active === add) LibraryAdd.active = null }
    }
    LaunchedEffect(add) { add?.start() }

    // Tell the workspace how to find papers: from the cross-paper index, and by id in the library.
    // Re-evaluated with `library` so the lookup follows the account's library.
    LaunchedEffect(library, workspace) {
        workspace.locator = PaperLocator(
            { CrossPaperIndex(DesktopPlatform.context).papers().map { it.openPaper } },
            { id ->
                library?.documents?.firstOrNull { it.id == id }?.let { doc ->
                    doc to library.group?.id
                }
            },
        )
    }

    // The Notes folder's catch-up, once the library has loaded. Keyed to the folder too: switching
    // it on mid-session is a first start.
    val notesFolder = NotesFolder.folder
    LaunchedEffect(library, notesFolder) {
        // No library or no Notes folder means there is nothing to catch up.
        val lib = library ?: return@LaunchedEffect
        if (notesFolder == null) return@LaunchedEffect
        // The backfill is built from the library only after its first load, so it sees the loaded
        // documents rather than an empty list.
        lib.firstLoad.await()
        NotesFolderBackfill.run(NotesFolderBackfill.of(lib))
    }

    // `bradania://notes/` links: a link that resolves to a place opens it as a note source in the
    // workspace; one that doesn't is dropped. Waits for the library's first load so the lookup is
    // not made against an empty library.
    LaunchedEffect(library, notesLinks) {
        val flow = notesLinks ?: return@LaunchedEffect
        // Without a library there is nothing to wait for, and links are handled as they arrive.
        library?.firstLoad?.await()
        // The loop suspends on the channel until it closes or the effect is cancelled by a change
        // of library or channel.
        for (link in flow) {
            // A link with no place is skipped without analytics, an open or a panel change.
            val place = NotesLink.place(link) ?: continue
            Analytics.featureUsed(Analytics.Feature.NOTES_FOLDER_LINK)
            workspace.openSource(NoteSource.linkedFrom(place), null, null, Analytics.OpenVia.NOTES_LINK)
            libraryPanel.paperOpened()
        }
    }

    // A reading-guide link waiting in the inbox opens its paper. The open runs in the app's scope, as the
    // welcome's sample open does: taking the link re-keys this effect, which would cancel a course open.
    val guideLink = ReadingGuideLinkInbox.pending
    LaunchedEffect(guideLink) { scope.launch { OpenGuideLinkAction(guideLink, shelf, workspace, libraryPanel::paperOpened)(this) } }

    // The folder watch, rebuilt when the account or the library changes; only in editions with a
    // library account.
    val watch = remember(accountKey, library) {
        // The watch is built even when library is null, as long as the edition has a library
        // account.
        if (BradaniaEdition.current.hasLibraryAccount) WatchFolder(DesktopPlatform.context, scope, library) else null
    }
    DisposableEffect(watch) {
        WatchFolder.active = watch
        // Clear the slot only if it still holds this watch, for the same reason as the importer: a
        // newer watch may already hold it.
        onDispose { if (WatchFolder.active === watch) WatchFolder.active = null }
    }
    LaunchedEffect(watch) { watch?.start() }

    // Keep the similar-passage index up to date for the active account.
    LaunchedEffect(accountKey) {
        // Restarted per account. The previous account's indexing is cancelled with its effect.
        SimilarPassages.keepIndexing(SimilarPassages.indexer(accountKey))
    }

    // The folder drifts whether or not the app is focused, so focus is the moment to look again.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on watch too, so a watch rebuilt while the window is focused rescans without waiting
    // for the next focus change.
    LaunchedEffect(watch, windowFocused) { if (windowFocused) watch?.rescan() }
    // Same moments, the student handoff's own check.
    LaunchedEffect(windowFocused) { if (windowFocused) StudentHandoffDesktop.onFocus() }
    // The same moments, the library's: a window you just came back to has the paper you added elsewhere.
    LaunchedEffect(library, windowFocused) { if (windowFocused) library?.checkForChanges() }
    // When the settings dialog closes, the watch rereads its settings.
    LaunchedEffect(watch, settingsOpen) { if (!settingsOpen) watch?.settingsChanged() }

    // The workspace's papers belong to the account they were opened under: clear them when it changes.
    DisposableEffect(accountKey) {
        // onDispose runs when accountKey changes and when the app leaves composition. Either way
        // the open panes are cleared.
        onDispose { workspace.clear() }
    }

    // The welcome is shown once: finishing it (or loading the sample) hands over to the shelf.
    LaunchedEffect(showWelcome) {
        Analytics.screen(if (showWelcome) Analytics.Screen.ONBOARDING else Analytics.Screen.LIBRARY)
    }
    if (showWelcome) {
        WelcomeScreen(
            session = session,
            onContinue = { showWelcome = false },
            onTour = {
                showWelcome = false
                scope.launch { openSamplePaper(workspace, shelf) }
            },
            onDrop = {
                showWelcome = false
                CompanionChooser.pickDocument()?.let { workspace.openFile(it) }
                libraryPanel.paperOpened()
            },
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

    // A category requested elsewhere (see SettingsRequest) opens the dialog on it. Consuming the
    // request keeps a later plain open from landing on a stale category.
    var settingsStart by remember { mutableStateOf(SettingsCategory.GENERAL) }
    // Keyed on the requested category. The request is consumed straight away, so a later plain
    // open starts on whatever settingsStart holds, and the dialog's dismiss resets that to
    // GENERAL.
    SettingsRequest.category?.let { asked ->
        LaunchedEffect(asked) {
            settingsStart = asked
            SettingsRequest.consume()
            onSettingsOpenChange(true)
        }
    }
    if (settingsOpen) {
        SettingsDialog(
            session = session,
            onDismiss = {
                onSettingsOpenChange(false)
                settingsStart = SettingsCategory.GENERAL
                // The keys go back to the focused pane.
                workspace.selectPane(workspace.focused)
            },
            // The workspace closes its open panes and restores them fresh.
            onAuthChanged = {
                workspace.clear()
                workspace.restore()
            },
            initialCategory = settingsStart,
        )
    }

    if (shortcutsOpen) {
        // Opening the reference is the shortcuts hint's use.
        LaunchedEffect(Unit) { HintCenter.featureUsed(HintId.SHORTCUTS) }
        ShortcutsDialog(
            onDismiss = { onShortcutsOpenChange(false) },
            onOpenSettings = {
                // Close the reference first, then open settings on the shortcuts category.
                onShortcutsOpenChange(false)
                settingsStart = SettingsCategory.SHORTCUTS
                onSettingsOpenChange(true)
            },
        )
    }

    // Add-to-Zotero's surface: import choices, duplicate answer, transient status.
    AddToZoteroDialogs(add)

    // The paywall.
    PaywallDialog(session)

    // Sign-in progress and the API key sign-in.
    SignInProgressDialog(session)
    ApiKeySignInDialog(session)

    // The consent to share text for translation, only in editions with a library account.
    if (BradaniaEdition.current.hasLibraryAccount) {
        TranslationShareConsentPrompt()
    }

    // The terms re-consent prompt, never over the welcome screen.
    if (
        !showWelcome &&
        LegalTerms.gate(AppPrefs.welcomeDone, AppPrefs.acceptedTermsVersion)
            == LegalTerms.Gate.RECONSENT
    ) {
        TermsConsentDialog(onQuit = onQuit)
    }

    // The update gate, only where the app can be quit.
    if (onQuit != null) {
        AppUpdateGate(onQuit = onQuit)
    }

    // Whether a modal surface is open, about to open, or mid-flight. The help layer below holds
    // back while it is.
    val blocking =
        settingsOpen || shortcutsOpen ||
            Paywall.context != null || LibraryAdd.signInNotice ||
            session.signingIn || TranslationShareConsent.asking ||
            (add != null && add.state != LibraryAdd.State.Idle) ||
            LegalTerms.gate(AppPrefs.welcomeDone, AppPrefs.acceptedTermsVersion) ==
                LegalTerms.Gate.RECONSENT ||
            onQuit?.let {
                // If onQuit is null the let is skipped, and comparing null with true gives false,
                // so windows that can't quit are never blocked by an update.
                DesktopAppUpdate.checker.decision.kind == AppUpdatePolicy.Kind.REQUIRED ||
                    DesktopAppUpdate.checker.pendingRecommendation != null
            } == true

    // The offer is also held back while the welcome screen shows.
    FirstPaperReadOfferFlow(workspace, quiet = !showWelcome && !blocking)

    // With no library, the count is 0, so the row-menu hint is never offered.
    HelpOverlays(showWelcome = showWelcome, blocking = blocking, libraryCount = library?.documents?.size ?: 0)
}

// Quiet only while the reader pane is empty: an offer must not step over content the user opened.
@Composable
private fun FirstPaperReadOfferFlow(workspace: Workspace, quiet: Boolean) {
    FirstPaperReadOfferEffect(
        // True while one of the user's own library papers is open, null otherwise.
        ownPaper = listOfNotNull(workspace.left, workspace.right).any { it.isOwnLibraryPaper }.takeIf { it },
        libraryQuiet = quiet && workspace.left == null && workspace.right == null,
        shows = { ownPaperOpened ->
            FirstPaperReadOffer.shows(
                offerableTrial = BillingStore.entitlements.state == Entitlements.State.TrialAvailable,
                welcomeDone = AppPrefs.welcomeDone,
                termsAccepted = AppPrefs.termsAccepted,
                paywallQueued = Paywall.context != null,
                ownPaperOpen = ownPaperOpened,
            )
        },
        present = { Paywall.present(PaywallContext.FIRST_PAPER_READ, Analytics.PaywallGate.FIRST_PAPER_READ) },
    )
}

/**
 * The help layer: the what's-new dialog at launch, the hint offers and the hint tick, all held
 * back while something blocks.
 */
@Composable
fun HelpOverlays(
    showWelcome: Boolean,
    blocking: Boolean,
    libraryCount: Int,
    // How long to wait after launch before showing what's new.
    settleMillis: Long = WHATS_NEW_SETTLE_MILLIS,
) {
    // The what's-new launch on screen, kept until the user closes it.
    var whatsNew by remember { mutableStateOf<WhatsNew.Launch?>(null) }

    // An open what's-new dialog counts as blocking, so hints hold back while it is on screen.
    val blocked = blocking || whatsNew != null
    // Read from the launch effect below, which must see the latest value without restarting.
    val currentBlocked by rememberUpdatedState(blocked)
    // The hint arbiter learns whether the stage is taken.
    SideEffect { HintCenter.setBlockingUi(blocked) }

    LaunchedEffect(showWelcome) {
        // Skipped while the welcome shows. The effect restarts when the welcome ends, and the
        // settle delay starts from then.
        if (showWelcome || !HintCenter.automatic || !HintCenter.started) return@LaunchedEffect
        delay(settleMillis)
        // The stage may have been taken while waiting: wait for it to be free.
        snapshotFlow { currentBlocked }.first { !it }
        val launch = whatsNewAtLaunch(AppPrefs.whatsNewLastSeen)
        // The last-seen marker is recorded before the dialog shows. Closing the dialog later moves
        // it on to the catalog's latest.
        launch.recordNow?.let(AppPrefs::updateWhatsNewLastSeen)
        if (launch.show) {
            // HintCenter is told before the dialog state is set.
            HintCenter.setWhatsNewShownThisLaunch(true)
            whatsNew = launch
            Analytics.whatsNewShown(DesktopWhatsNew.catalog.latest, Analytics.WhatsNewVia.LAUNCH)
        }
    }
    // Offer the shortcuts hint from the second launch on, and the row-menu hint once the library
    // has enough papers.
    LaunchedEffect(showWelcome, libraryCount >= ROW_MENU_MIN_PAPERS) {
        // Fewer than two launches means this is the first launch, so no hints are offered.
        if (showWelcome || AppPrefs.launches < 2) return@LaunchedEffect
        HintCenter.offer(HintId.SHORTCUTS)
        if (libraryCount >= ROW_MENU_MIN_PAPERS) HintCenter.offer(HintId.LIBRARY_ROW_MENU)
    }

    // Features already in use count as found: reading mode set as the default, a Notes folder chosen.
    LaunchedEffect(Unit) {
        if (!HintCenter.automatic || !HintCenter.started) return@LaunchedEffect
        // These features count as found at start, so their hints are never offered.
        if (AppPrefs.defaultOpenReading) HintCenter.featureUsed(HintId.READING_MODE)
        if (NotesFolder.folder != null) HintCenter.featureUsed(HintId.NOTES_FOLDER)

        // The hint tick.
        while (true) {
            delay(HINT_TICK_MILLIS)
            // The activity window is 1,000 ms, twice the 500 ms tick.
            HintCenter.tick(HintCenter.env(UserActivity.isActive(1_000)))
        }
    }

    whatsNew?.let { launch ->
        WhatsNewDialog(cards = launch.cards, more = launch.more) {
            // Closing the dialog marks the whole catalog as seen, not only the cards shown.
            AppPrefs.updateWhatsNewLastSeen(DesktopWhatsNew.catalog.latest)
            whatsNew = null
        }
    }

    HintLayer()
}

/** Open the sample paper (in reading mode unless told otherwise) — the welcome tour's doorway. */
suspend fun openSamplePaper(workspace: Workspace, shelf: LocalShelf, readingMode: Boolean = true): Boolean {
    // Editions that offer a course open this week's paper instead, when there is one.
    if (BradaniaEdition.current.offersCourse) {
        // weekPaper runs on the IO dispatcher, off the main thread.
        val signature = withContext(Dispatchers.IO) { DesktopCourse.weekPaper() }
        // When a course paper exists, the sample is never installed, and the result is the course
        // open's result.
        if (signature != null) return openCoursePaper(workspace, signature, readingMode)
    }
    // Returns false when the sample can't be installed, so nothing opens.
    val doc = SamplePaper.install(DesktopPlatform.context) ?: return false
    // Armed under this document, for the open that follows.
    if (readingMode) ReadingModeOpenRequest.ask(doc.documentId)
    workspace.openCached(doc, Analytics.OpenVia.SAMPLE)
    // Refreshed after the open so the shelf lists the newly installed sample.
    shelf.refresh()
    return true
}

/** Open one course paper, fetched off the main thread. */
suspend fun openCoursePaper(workspace: Workspace, course: CoursePaper, readingMode: Boolean = false): Boolean {
    // A null result from the fetch returns false without opening anything.
    val doc = withContext(Dispatchers.IO) { DesktopCourse.openPaper(course) } ?: return false
    if (readingMode) ReadingModeOpenRequest.ask(doc.documentId)
    // Course papers are reported with the SAMPLE open-via value as well.
    workspace.openCached(doc, Analytics.OpenVia.SAMPLE)
    return true
}
