package com.bradania.desktop

import android.content.Context
import android.content.FileSharedPreferences
import android.util.Log

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import com.bradania.desktop.ai.DesktopOwnKey
import com.bradania.desktop.auth.OAuthCallbackRelay
import com.bradania.desktop.companion.CompanionChooser
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.CompanionPane
import com.bradania.desktop.diagnostics.FileLog
import com.bradania.desktop.filesync.LinkedFolderFiles
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.mouseChords
import com.bradania.desktop.keys.WindowKeys
import com.bradania.desktop.library.LibraryAdd
import com.bradania.desktop.observability.CrashReporting
import com.bradania.desktop.platform.DesktopNetwork
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.LaunchReport
import com.bradania.desktop.platform.OwnerOnly
import com.bradania.desktop.platform.SingleInstance
import com.bradania.desktop.platform.XimWake
import com.bradania.desktop.platform.watch
import com.bradania.desktop.plugin.HostPlan
import com.bradania.desktop.plugin.HostPrefs
import com.bradania.desktop.plugin.LanHost
import com.bradania.desktop.plugin.LocalZoteroSource
import com.bradania.desktop.plugin.PluginHost
import com.bradania.desktop.reader.PaperSessions
import com.bradania.desktop.reader.ReaderPane
import com.bradania.desktop.session.AppSession
import com.bradania.desktop.similar.OnnxEmbedder
import com.bradania.desktop.ui.DroppedFiles
import com.bradania.desktop.ui.LaunchProblemScreen
import com.bradania.desktop.ui.LibraryPanelState
import com.bradania.desktop.ui.BradaniaApp
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.ui.RememberWindowBounds
import com.bradania.desktop.ui.WindowMemory
import com.bradania.desktop.ui.fileDrop
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.rememberFileDropTarget
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.export.NotesLink
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.observability.Milestones
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.reading.guide.ReadingGuidePrefs
import com.bradania.zotero.reading.guide.ReadingGuideStore
import com.bradania.zotero.sync.DeviceNetwork
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroReadRelay

import java.awt.EventQueue
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale

import kotlin.system.exitProcess

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The window title: the paper's title followed by the app name, or the app
 * name alone when there is no (non-blank) paper title.
 */
fun windowTitle(paperTitle: String?, appName: String): String =
    paperTitle?.takeIf { it.isNotBlank() }?.let { "$it \u2014 $appName" } ?: appName

fun main(args: Array<String>) {
    // This runs before the hand-off and command checks, so it applies to every launch, including
    // short-lived ones.
    LanHost.configureHttpServer()
    // A launch that only delivers an OAuth callback hands it off and ends here.
    if (OAuthCallbackRelay.handOff(args)) return
    // Commands run by hand against a packaged release; they report through
    // the exit code rather than by launching the app.
    if (args.firstOrNull() == "--register-url-scheme") {
        // Exit code 0 on success, 1 on failure.
        exitProcess(if (OAuthCallbackRelay.registerScheme()) 0 else 1)
    }
    if (args.firstOrNull() == "--self-test-callback") {
        exitProcess(if (OAuthCallbackRelay.selfTest()) 0 else 1)
    }
    // The first argument that is a notes link, if any.
    val notesLink = args.firstOrNull { NotesLink.place(it) != null }
    val singleInstance = SingleInstance(DesktopPlatform.dataDir)
    // The instance claim comes before any preferences, stores or host are touched. A second launch
    // therefore exits having initialised nothing, and only this process owns the data folder.
    if (!singleInstance.claim()) {
        // A Bradania is already running — ask it to show itself instead of
        // booting a second one.
        singleInstance.askTheOtherToShow(notesLink)
        // Exit code 0: a hand-off to the running instance counts as a successful launch.
        exitProcess(0)
    }
    // Make sure the URL scheme is registered, off the main thread.
    Thread(OAuthCallbackRelay::ensureSchemeRegistered, "bradania-url-scheme").apply {
        // Daemon, so a slow registration never keeps the process alive after the app exits.
        isDaemon = true
        start()
    }
    val context = DesktopPlatform.context
    FileLog.install()
    // Restrict the data folder to its owner.
    OwnerOnly.narrowDirectory(DesktopPlatform.dataDir)
    DiagnosticLog.init(context)
    AppPrefs.init(context)
    // The reading guide's store lives under the data folder.
    if (BradaniaEdition.current.offersReadingGuide) {
        // The store and its prefs are set up only in editions that offer the reading guide.
        ReadingGuideStore.shared = ReadingGuideStore(
            ReadingGuideStore.fileUnder(DesktopPlatform.dataDir),
        )
        ReadingGuidePrefs.install(
            context.getSharedPreferences("app", Context.MODE_PRIVATE),
        )
        ReadingGuidePrefs.load()
    }
    // The translation module reads the stored target and the device
    // languages through these two providers.
    TranslationTarget.storedCode = { AppPrefs.readingTranslationTarget }
    TranslationTarget.deviceLanguages = {
        listOf(Locale.getDefault().toLanguageTag())
    }
    DesktopOwnKey.install()
    AppPrefs.noteLaunch()
    // Start the help system's clock at launch.
    HintCenter.start()
    // Bring the persisted language override up before any UI renders.
    Strings.apply(AppPrefs.language)
    AccountStore.init(context)
    // Linked folders are addressed by an absolute directory on desktop.
    LinkedFiles.access = LinkedFolderFiles()
    DeviceNetwork.offline = { !DesktopNetwork.isOnline() }
    BillingStore.init(context)
    // The funnel stores need the billing store to exist first.
    DesktopStartup.initFunnelStores(context)
    PluginHost.start()
    // Zotero reads are answered from the plugin host's library.
    ZoteroReadRelay.provider = LocalZoteroSource(PluginHost.library)
    Observability.readTierFromBilling()
    // The install time is the data folder's creation time, when it can be read.
    Milestones.installedAt = {
        runCatching {
            Files.readAttributes(
                DesktopPlatform.dataDir.toPath(),
                BasicFileAttributes::class.java,
            ).creationTime().toMillis()
        }.getOrNull()
    }
    Observability.start(context)
    // Apply the saved crash-reporting choice before anything can report.
    CrashReporting.applySharing()

    // This is installed after crash-reporting consent is applied, so any uncaught error it
    // captures already respects the saved choice.
    Thread.setDefaultUncaughtExceptionHandler { _, error ->
        Log.e("Bradania", "uncaught ${error::class.simpleName}", error)
        CrashReporting.capture(error)
    }

    // If the native core didn't load, a diagnostic screen is shown instead of
    // the main shell.
    val startupError: String? = runCatching<String?> {
        BradaniaCore.ensureLoaded()
        null
    }.getOrElse {
        Log.e("Bradania", "core not loaded", it)
        CrashReporting.capture(it, mapOf("stage" to "core_load"))
        // An error with no message falls back to its class name. Either way a non-null value marks
        // the launch as failed, and the problem screen shows it.
        it.message ?: it::class.simpleName
    }

    // What this launch found, written to disk.
    LaunchReport.write(
        startupError == null,
        runCatching { PdfiumEngine.available }.getOrDefault(false),
    )

    XimWake.startIfNeeded { message -> Log.i("XimWake", message) }

    application {
        // Read once per application composition. Later bounds come from the window state, not from
        // memory.
        val (placement, position, size) = remember { WindowMemory.initialState() }
        val windowState = rememberWindowState(
            placement = placement,
            position = position,
            size = size,
        )
        // Position and size follow the window from here.
        RememberWindowBounds(windowState)
        val scope = rememberCoroutineScope()
        val session = remember { AppSession(scope) }
        // Restored once. Recomposition does not reload the saved workspace.
        val workspace = remember { Workspace(scope).apply { restore() } }
        val searchRequest = remember { FocusRequester() }
        val libraryPanel = remember { LibraryPanelState() }
        val settingsOpen = remember { mutableStateOf(false) }
        val shortcutsOpen = remember { mutableStateOf(false) }
        // Window-wide shortcuts, handled at the window rather than per pane.
        val windowKeys = remember {
            WindowKeys(
                {
                    CompanionChooser.pickDocument()?.let(workspace::openFile)
                },
                libraryPanel::requestSearch,
                libraryPanel::toggle,
                { settingsOpen.value = true },
                { shortcutsOpen.value = true },
                {
                    // Closing is skipped when the focused side has no paper, so an empty side is
                    // never closed.
                    if (workspace.paper(workspace.focused) != null) {
                        workspace.close(workspace.focused)
                    }
                },
                {
                    // Only handled when the workspace can split.
                    val closable = workspace.canSplit
                    if (closable) workspace.toggleSplit(workspace.focused)
                    // The result reports whether the key was handled. When the workspace cannot
                    // split, the key is left unconsumed.
                    closable
                },
                {
                    LibraryAdd.pickFromAnywhere(Analytics.AddVia.KEY)
                },
                {
                    // Opening a hidden shelf counts as opening a paper.
                    if (!workspace.shelfShown) libraryPanel.paperOpened()
                    workspace.toggleShelf()
                },
                { delta ->
                    val switched = workspace.cycleShelf(delta)
                    if (switched) libraryPanel.paperOpened()
                    // As above, the key is consumed only when the shelf actually switched.
                    switched
                },
            )
        }
        val windowVisible = remember { mutableStateOf(true) }
        // The window can only hide into the tray when a tray is supported and
        // there is an icon for it; otherwise it could never be reopened.
        val trayRef = rememberTrayState()
        // This is evaluated at composition. With no icon, closing the window always quits.
        val offerTray = isTraySupported && appIcon != null
        val windowRef = remember { mutableStateOf<java.awt.Window?>(null) }

        // Conflated, so a burst of show requests from other launches collapses into one show call.
        val showRequests = remember { Channel<Unit>(Channel.CONFLATED) }
        val notesLinks = remember {
            // A conflated channel keeps only the latest link and trySend on it never fails. The
            // launch's own link waits here until the UI starts reading, and a later link from
            // another launch replaces it if it is still unread.
            Channel<String>(Channel.CONFLATED).apply {
                if (notesLink != null) trySend(notesLink)
            }
        }
        LaunchedEffect(Unit) {
            launch {
                for (request in showRequests) show(windowState, windowVisible, windowRef)
            }
            // Another launch asked this one to show itself, maybe with a notes link.
            singleInstance.listen(onLink = { link -> notesLinks.trySend(link) }) {
                showRequests.trySend(Unit)
            }
        }

        val trayIcon = appIcon
        // The tray exists whenever the window is hidden, not only when the host keeps running. A
        // window hidden by closing always has a tray item to bring it back.
        if (offerTray && trayIcon != null && (PluginHost.keepsRunning || !windowVisible.value)) {
            Tray(
                icon = trayIcon,
                state = trayRef,
                tooltip = if (PluginHost.plan.resident) Strings.get("tray.tooltip")
                    else Strings.get("app.name"),
                onAction = {
                    show(windowState, windowVisible, windowRef)
                },
            ) {
                Item(Strings.get("tray.open"), onClick = {
                    show(windowState, windowVisible, windowRef)
                })
                // Only for a resident host.
                if (PluginHost.resident != null) {
                    CheckboxItem(
                        Strings.get("settings.jobs.switch"),
                        checked = PluginHost.requestsOn,
                        enabled = PluginHost.requestsOn
                            || PluginHost.readiness == HostPlan.Readiness.READY,
                        onCheckedChange = PluginHost::setRequests,
                    )
                }
                Separator()
                Item(Strings.get("update.quit"), onClick = {
                    quit(this@application, workspace)
                })
            }
        }

        LaunchedEffect(Unit) {
            while (true) {
                // The delay comes first, so the first refresh from this loop is one hour after
                // launch, not at launch.
                delay(ENTITLEMENT_TICK_MILLIS)
                BillingStore.syncIfStale()
            }
        }
        LaunchedEffect(Unit) {
            DesktopStartup.settle(DesktopPlatform.context)
        }

        Window(
            onCloseRequest = {
                // With a tray and a host that keeps running, closing hides the
                // window (saying so once); otherwise it quits.
                if (offerTray && PluginHost.keepsRunning) {
                    // Hiding writes everything just as quitting does. A window that is then never
                    // reopened leaves nothing unsaved.
                    persistAll(workspace)
                    windowVisible.value = false
                    // The notice is sent at most once. The flag is set before sending, so a failed
                    // send is not retried.
                    if (!HostPrefs.trayNoticeShown) {
                        HostPrefs.trayNoticeShown = true
                        trayRef.sendNotification(
                            Notification(
                                Strings.get("app.name"),
                                Strings.get("tray.closed.notice"),
                                Notification.Type.Info,
                            ),
                        )
                    }
                } else {
                    quit(this@application, workspace)
                }
            },
            state = windowState,
            visible = windowVisible.value,
            title = windowTitle(workspace.paper(workspace.focused)?.title, Strings.get("app.name")),
            icon = appIcon,
            onPreviewKeyEvent = { event ->
                startupError == null && windowKeys.onKey(event)
            },
        ) {
            // This runs after every composition, so windowRef always holds the current AWT window
            // for show() to raise.
            SideEffect { windowRef.value = window }

            // A hidden window is kept un-minimized.
            LaunchedEffect(windowVisible.value, windowState.isMinimized) {
                // A hidden window never stays minimized.
                if (!windowVisible.value && windowState.isMinimized) {
                    windowState.isMinimized = false
                }
                trackWindowSession(windowState, windowVisible)
            }

            val focused = LocalWindowInfo.current.isWindowFocused
            LaunchedEffect(focused) {
                // Usage is written out each time the window loses focus, not only on quit.
                if (!focused) UsageMeter.flush()
                syncBillingOnFocus(focused)
            }
            LaunchedEffect(focused, windowVisible.value) {
                // Hints are active only while the window is both focused and visible; a focused but
                // hidden window takes its hint down.
                HintCenter.setActive(focused && windowVisible.value)
                updatePaperCardFocus(focused, windowVisible)
            }
            LaunchedEffect(Unit) { runPaperCardWorkspaceCheck(workspace) }
            LaunchedEffect(Unit) { recordColdStart() }
            LaunchedEffect(Unit) { catchUpHandwriting() }
            LaunchedEffect(Unit) {
                workspace.autosave()
            }
            LaunchedEffect(Unit) {
                DesktopNetwork.watch()
            }

            val windowDrop = rememberFileDropTarget { files: List<File> ->
                // Only a document opens a tab; the rest of the drop is counted
                // as additions to it.
                DroppedFiles.toOpen(files)?.let {
                    // A drop with no document opens nothing. Dropped files beyond it only change
                    // the count passed along.
                    workspace.openFile(
                        it,
                        Analytics.OpenVia.DROP,
                        DroppedFiles.toAdd(files).size,
                    )
                }
            }
            BradaniaTheme(layoutDirection = Strings.layoutDirection) {
                if (startupError != null) {
                    LaunchProblemScreen(startupError)
                } else {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .mouseChords { windowKeys.onChord(it) }
                            .fileDrop(windowDrop),
                    ) {
                        BradaniaApp(
                            session,
                            workspace,
                            searchRequest,
                            settingsOpen.value,
                            { settingsOpen.value = it },
                            { paper, side, modifier ->
                                // Companion documents and PDFs open in different panes.
                                if (paper.isCompanion) {
                                    CompanionPane(
                                        paper,
                                        { workspace.focused = side },
                                        modifier,
                                    )
                                } else {
                                    ReaderPane(
                                        paper,
                                        { workspace.focused = side },
                                        modifier,
                                    )
                                }
                            },
                            shortcutsOpen.value,
                            { shortcutsOpen.value = it },
                            libraryPanel,
                            { quit(this@application, workspace) },
                            notesLinks,
                        )
                    }
                }
            }
        }
    }
}
/**
 * Loaded once, on first use. A missing resource yields null, which also turns off the tray option.
 */
private val appIcon: Painter? by lazy {
    // The edition decides which icon resource is used.
    val resource = BradaniaEdition.current.desktopIconResource
    Thread.currentThread().contextClassLoader.getResourceAsStream(resource)
        ?.use { stream ->
            BitmapPainter(
                org.jetbrains.skia.Image.makeFromEncoded(stream.readBytes())
                    .toComposeImageBitmap(),
            )
        }
}

/**
 * 60 × 60 × 1000 = 3,600,000 ms, one hour.
 */
private const val ENTITLEMENT_TICK_MILLIS = 60L * 60L * 1000L

/**
 * Shows the window again, un-minimized, and brings it to the front.
 */
private fun show(
    windowState: WindowState,
    windowVisible: MutableState<Boolean>,
    windowRef: MutableState<java.awt.Window?>,
) {
    windowVisible.value = true
    windowState.isMinimized = false
    // toFront is posted to the AWT event thread so it runs after the visibility change is handled.
    // Before the first composition windowRef is null and nothing is raised.
    EventQueue.invokeLater {
        windowRef.value?.toFront()
    }
}

private fun persistAll(workspace: Workspace) {
    Analytics.sessionEnded()
    UsageMeter.flush()
    // These blocking flushes finish before the workspace is persisted and before preferences are
    // drained.
    PaperSessions.flushBlocking()
    CompanionDocuments.flushBlocking()
    workspace.persistNow()
    // Drain pending preference writes before the process can exit.
    FileSharedPreferences.flush()
}

/**
 * Every quit goes through here: persist everything, stop the plugin host,
 * release the embedders, then exit the application.
 */
private fun quit(
    applicationScope: ApplicationScope,
    workspace: Workspace,
) {
    persistAll(workspace)
    // The host stops only after everything is persisted, and the embedders close after it. Exiting
    // the application is the last step.
    PluginHost.shutdown()
    OnnxEmbedder.closeAll()
    applicationScope.exitApplication()
}
