package com.bradania.desktop

import android.content.FileSharedPreferences
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.bradania.desktop.ai.DesktopOwnKey
import com.bradania.desktop.companion.CompanionChooser
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.CompanionPane
import com.bradania.desktop.diagnostics.FileLog
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.WindowKeys
import com.bradania.desktop.keys.mouseChords
import com.bradania.desktop.library.LibraryAdd
import com.bradania.desktop.observability.CrashReporting
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.LaunchReport
import com.bradania.desktop.platform.NotesLinkScheme
import com.bradania.desktop.platform.OwnerOnly
import com.bradania.desktop.platform.SingleInstance
import com.bradania.desktop.platform.XimWake
import com.bradania.desktop.plugin.HostPlan
import com.bradania.desktop.plugin.HostPrefs
import com.bradania.desktop.plugin.LanHost
import com.bradania.desktop.plugin.PluginHost
import com.bradania.desktop.reader.PaperSessions
import com.bradania.desktop.reader.ReaderPane
import com.bradania.desktop.reader.SyncRetryScheduler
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
import com.bradania.desktop.ui.rememberFileDropTarget
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.export.NotesLink
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Milestones
import com.bradania.mendeley.observability.Observability
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.pdf.PdfiumEngine
import com.bradania.mendeley.sync.DeviceNetwork
import com.bradania.mendeley.translation.TranslationTarget
import com.bradania.mendeley.ui.AppPrefs
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.channels.Channel
import org.jetbrains.skia.Image

/** One hour, in milliseconds, between entitlement checks. */
private const val ENTITLEMENT_TICK_MILLIS = 60L * 60L * 1000L

/**
 * The app icon, loaded lazily from the bundled resource; null when the resource is missing. Used for
 * the window and the tray.
 */
private val appIcon: Painter? by lazy {
    val stream = Thread.currentThread().contextClassLoader.getResourceAsStream("icons/bradania.png")
    stream?.use { BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()) }
}

/** The window title: the open paper's title followed by the app name, or the app name alone. */
fun windowTitle(paperTitle: String?, appName: String): String =
    paperTitle?.takeIf { it.isNotBlank() }?.let { "$it \u2014 $appName" } ?: appName

fun main(args: Array<String>) {
    LanHost.configureHttpServer()

    // A note link passed on the command line.
    val linkedFile = args.firstOrNull { NotesLink.isOurs(it) }

    // Another instance already runs: hand it the link, or ask it to come forward, and leave.
    val instance = SingleInstance(DesktopPlatform.dataDir)
    // The instance claim comes before any other setup, so a second launch leaves without touching
    // the preferences, log or data folder that the running instance owns.
    if (!instance.claim()) {
        // A link takes priority over a plain show request; exactly one message is sent before this
        // process exits with status zero.
        if (linkedFile != null) instance.askTheOtherToOpen(linkedFile) else instance.askTheOtherToShow()
        exitProcess(0)
    }

    val context = DesktopPlatform.context
    // The file log is installed first among the setup steps, so that every later step, including a
    // failed core load, leaves a trace.
    FileLog.install()
    // Restrict the data folder to the current user.
    OwnerOnly.narrowDirectory(DesktopPlatform.dataDir)
    // Preferences are initialised before anything reads them: the translation target, the launch
    // count, hints and the language all depend on AppPrefs.
    AppPrefs.init(context)
    // Translation follows the reader's stored target language.
    TranslationTarget.setStoredCode { AppPrefs.readingTranslationTarget }
    // The device languages come from the JVM's default locale.
    TranslationTarget.setDeviceLanguages { listOf(Locale.getDefault().toLanguageTag()) }
    DesktopOwnKey.install()
    AppPrefs.noteLaunch()
    HintCenter.start()
    // Strings take the stored language here, before the first window title or tray label is
    // composed.
    Strings.apply(AppPrefs.language)
    AccountStore.init(context)
    // Sync asks the desktop probe whether the machine is online.
    DeviceNetwork.setOffline { !SyncRetryScheduler.OnlineProbe.interfaces.isOnline }
    BillingStore.init(context)
    PluginHost.start()
    // The observability tier comes from billing, so it has to be read after BillingStore.init and
    // before Observability.start.
    Observability.readTierFromBilling()
    // The install time is taken from the data folder's creation time.
    Milestones.setInstalledAt {
        runCatching {
            val attrs = Files.readAttributes(
                DesktopPlatform.dataDir.toPath(),
                BasicFileAttributes::class.java,
            )
            // When the filesystem cannot report a creation time, this throws; runCatching then
            // turns the install time into null instead of failing the launch.
            attrs.creationTime().toMillis()
        }.getOrNull()
    }
    Observability.start(context)
    CrashReporting.applySharing()

    // Log and report any exception that escapes a thread.
    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
        Log.e("Bradania", "uncaught ${throwable::class.simpleName}", throwable)
        CrashReporting.capture(throwable)
    }

    // If the native core fails to load, the window shows the problem instead of the app.
    val coreProblem: String? = try {
        // Any Throwable is caught, including a failure to link the native library, so the app can
        // still open a window and report the problem there.
        BradaniaCore.ensureLoaded()
        null
    } catch (error: Throwable) {
        Log.e("Bradania", "core not loaded", error)
        CrashReporting.capture(
            error, mapOf("stage" to "core_load"),
        )
        // The message falls back to the class name, so a non-null coreProblem always means the
        // core failed, even when the error has no message.
        error.message ?: error::class.simpleName
    }

    // A failure to query PDFium counts as not loaded.
    val pdfiumLoaded = runCatching { PdfiumEngine.available }.getOrDefault(false)
    // The launch report is written after both checks, so it records the real load state of the
    // core and of PDFium.
    LaunchReport.write(coreProblem == null, pdfiumLoaded)
    XimWake.startIfNeeded { Log.i("XimWake", it) }
    NotesLinkScheme.registerInBackground()

    application {
        // The window remembers its own size and place between sessions.
        val rememberedBounds = remember { WindowMemory.initialState() }
        // The window's placement, position and size are read once per composition, through
        // remember; later bounds changes go through RememberWindowBounds, not back through here.
        val (placement, position, size) = rememberedBounds
        val windowState = rememberWindowState(
            placement = placement,
            position = position,
            size = size,
        )
        RememberWindowBounds(windowState)
        val scope = rememberCoroutineScope()
        val session = remember { AppSession(scope) }
        // restore() runs only once, because it sits inside remember, so recomposing does not
        // reopen tabs that were already restored.
        val workspace = remember { Workspace(scope).apply { restore() } }
        val searchFocus = remember { FocusRequester() }
        val libraryPanel = remember { LibraryPanelState() }
        var settingsOpen by remember { mutableStateOf(false) }
        var shortcutsOpen by remember { mutableStateOf(false) }

        // While background work keeps the app running, closing the window only hides it; this tracks
        // whether it is shown.
        var windowVisible by remember { mutableStateOf(true) }
        val trayState = rememberTrayState()
        // Hiding needs both a working tray and an icon; without either, a hidden window could not
        // be reached again.
        val canHide = isTraySupported && appIcon != null

        // The AWT frame behind the window, used to bring it to the front.
        var currentWindow: java.awt.Window? by remember { mutableStateOf<java.awt.Window?>(null) }

        // Brings the window back: visible, restored and in front.
        fun show() {
            windowVisible = true
            windowState.isMinimized = false
            // Bringing the window to the front is an AWT call, so it is posted to the event queue
            // and runs after Compose has applied the visibility change.
            EventQueue.invokeLater {
                // currentWindow stays null until the window's first composition has run; a show
                // request before that time still makes the window visible but cannot raise it.
                currentWindow?.toFront()
            }
        }

        val keys = remember {
            WindowKeys(
                onOpenFile = {
                    CompanionChooser.pickDocument()?.let { workspace.openFile(it) }
                },
                onSearchLibrary = { libraryPanel.requestSearch() },
                onToggleLibrary = { libraryPanel.toggle() },
                onOpenSettings = { settingsOpen = true },
                onOpenShortcuts = { shortcutsOpen = true },
                onCloseTab = {
                    val open = workspace.paper(workspace.focused)
                    if (open != null) workspace.close(workspace.focused)
                },
                onToggleSplit = {
                    workspace.canSplit.also { if (it) workspace.toggleSplit(workspace.focused) }
                },
                onAddToLibrary = { LibraryAdd.pickFromAnywhere(Analytics.AddVia.KEY) },
                onToggleShelf = {
                    if (!workspace.shelfShown) libraryPanel.paperOpened()
                    workspace.toggleShelf()
                },
                onCycleShelf = { step ->
                    workspace.cycleShelf(step).also { if (it) libraryPanel.paperOpened() }
                },
            )
        }

        // Requests from other instances to show the window.
        val showRequests = remember { Channel<Unit>(Channel.CONFLATED) }
        // Links to open, queued until they are handled; unbounded.
        val linkRequests = remember { Channel<String>(Channel.UNLIMITED) }
        // The link given at launch goes through the same queue as links sent later by other
        // instances, so all of them are handled in one place.
        LaunchedEffect(Unit) { handleLinkRequests(linkedFile, linkRequests) }
        LaunchedEffect(Unit) {
            serveRequests(instance, showRequests, linkRequests, ::show)
        }

        // The tray icon is shown only while background work keeps the app running or the window is hidden.
        appIcon?.let { icon ->
            if (canHide && (PluginHost.keepsRunning || !windowVisible)) {
                val tooltip = if (PluginHost.plan.resident) {
                    Strings["tray.tooltip"]
                } else {
                    Strings["app.name"]
                }
                Tray(
                    icon = icon,
                    state = trayState,
                    tooltip = tooltip,
                    onAction = ::show,
                ) {
                    Item(Strings["tray.open"]) {
                        show()
                    }
                    // Only offered when a resident host exists.
                    if (PluginHost.resident != null) {
                        CheckboxItem(
                            Strings["settings.jobs.switch"],
                            checked = PluginHost.requestsOn,
                            enabled = PluginHost.requestsOn || PluginHost.readiness == HostPlan.Readiness.READY,
                            onCheckedChange = { PluginHost.setRequestsOn(it) },
                        )
                    }
                    Separator()
                    Item(Strings["update.quit"]) {
                        quit(this@application, workspace)
                    }
                }
            }
        }

        // Entitlement checks run every ENTITLEMENT_TICK_MILLIS, that is 60 × 60 × 1000 = 3,600,000
        // ms.
        LaunchedEffect(Unit) { runEntitlementTicks() }
        LaunchedEffect(Unit) {
            while (true) {
                // The plugin host is asked every 30 seconds whether a poll is due; the host itself
                // decides whether to act on each tick.
                kotlinx.coroutines.delay(30_000)
                PluginHost.pollIfDue()
            }
        }

        Window(
            onCloseRequest = {
                if (canHide && PluginHost.keepsRunning) {
                    // Save everything now, since the app keeps running without its window.
                    persistAll(workspace)
                    // Only the window is hidden here; the workspace, session and every effect
                    // started in application keep running.
                    windowVisible = false
                    // Explain once that the app keeps running in the tray.
                    if (!HostPrefs.trayNoticeShown) {
                        // The flag is set before the notification is sent, so the notice is shown
                        // at most once, even if sending fails.
                        HostPrefs.trayNoticeShown = true
                        trayState.sendNotification(
                            Notification(
                                Strings["app.name"],
                                Strings["tray.closed.notice"],
                                Notification.Type.Info,
                            )
                        )
                    }
                } else {
                    quit(this@application, workspace)
                }
            },
            state = windowState,
            visible = windowVisible,
            title = windowTitle(workspace.paper(workspace.focused)?.title, Strings["app.name"]),
            icon = appIcon,
            onPreviewKeyEvent = { event -> coreProblem == null && keys.onKeyEvent(event) },
        ) {
            val window = this.window
            // The frame is published in a SideEffect, that is, after a successful composition, so
            // show() never sees a window from a composition that was thrown away.
            SideEffect { currentWindow = window }
            // Whether this window has focus.
            val windowFocused = LocalWindowInfo.current.isWindowFocused
            LaunchedEffect(windowFocused) { onWindowFocusChanged(windowFocused) }
            LaunchedEffect(windowFocused, windowVisible) { syncWindowVisibility(windowFocused, windowVisible) }

            // Once when the window appears.
            LaunchedEffect(Unit) { observeWorkspace(workspace) }

            LaunchedEffect(Unit) {
                com.bradania.mendeley.wake.PresentPump.run()
            }

            // Dropping a file onto the window opens it.
            val dropTarget = rememberFileDropTarget { dropped ->
                DroppedFiles.toOpen(dropped)?.let { pdf ->
                    workspace.openFile(
                        pdf,
                        Analytics.OpenVia.DROP,
                        // What else came along with the one that was opened. Counted, never named.
                        DroppedFiles.toAdd(dropped).size,
                    )
                }
            }

            BradaniaTheme(layoutDirection = Strings.layoutDirection) {
                if (coreProblem != null) {
                    LaunchProblemScreen(coreProblem)
                } else {
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .mouseChords { keys.onChord(it) }
                            .fileDrop(dropTarget),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        BradaniaApp(
                            session = session,
                            workspace = workspace,
                            searchFocus = searchFocus,
                            settingsOpen = settingsOpen,
                            onSettingsOpenChange = { settingsOpen = it },
                            readerPane = { paper, side, modifier ->
                                if (paper.isCompanion()) {
                                    CompanionPane(paper, onFocus = { workspace.focused = side }, modifier = modifier)
                                } else {
                                    ReaderPane(paper, onFocus = { workspace.focused = side }, modifier = modifier)
                                }
                            },
                            shortcutsOpen = shortcutsOpen,
                            onShortcutsOpenChange = { shortcutsOpen = it },
                            libraryPanel = libraryPanel,
                            onQuit = { quit(this@application, workspace) },
                        )
                    }
                }
            }
        }
    }
}

/** Writes every buffered change to disk synchronously. */
private fun persistAll(workspace: Workspace) {
    UsageMeter.flush()
    // The blocking flushes make sure the data is on disk before exitApplication or hiding the
    // window; the preferences are written last.
    PaperSessions.flushBlocking()
    CompanionDocuments.flushBlocking()
    workspace.persistNow()
    FileSharedPreferences.flush()
}

/** Saves everything, stops background work and exits the application. */
private fun quit(app: ApplicationScope, workspace: Workspace) {
    // Data is saved before background work is shut down, so nothing that a plugin or embedder
    // still holds blocks or loses the save.
    persistAll(workspace)
    PluginHost.shutdown()
    OnnxEmbedder.closeAll()
    app.exitApplication()
}
