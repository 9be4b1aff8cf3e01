/*
 * Starts the desktop app. It makes sure only one copy runs, sets up the shared stores and services
 * in a fixed order, and then builds one Compose window with an optional tray icon. A later launch
 * hands its notes link, or a request to show the window, to the copy already running. That copy
 * feeds these requests through two channels into the window. Keys, mouse chords, file drops and
 * focus changes go to the workspace, the library panel and the trackers. Closing the window either
 * hides it to the tray while the plugin host keeps working, or saves state through persistAll and
 * exits through quit.
 */
package com.bradania.desktop

import android.util.Log
import android.content.FileSharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.bradania.desktop.ai.DesktopOwnKey
import com.bradania.desktop.companion.CompanionChooser
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.CompanionPane
import com.bradania.desktop.companion.LocalThemeSections
import com.bradania.desktop.companion.ThemeOutlineSections
import com.bradania.desktop.diagnostics.FileLog
import com.bradania.desktop.family.DesktopCheckFamily
import com.bradania.desktop.family.DesktopLaTeXFamily
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.mouseChords
import com.bradania.desktop.keys.WindowKeys
import com.bradania.desktop.library.LibraryAdd
import com.bradania.desktop.observability.CrashReporting
import com.bradania.desktop.observability.WindowExceptions
import com.bradania.desktop.platform.DesktopNetwork
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.LaunchReport
import com.bradania.desktop.platform.NativeLibraries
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
import com.bradania.desktop.websnapshot.HeadlessBrowserConverter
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
import com.bradania.mendeley.websnapshot.WebSnapshotPdf
import java.awt.EventQueue
import java.awt.Window as AwtWindow
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image

/**
 * The single-instance claim comes before FileLog, the directory narrowing and any store init. A
 * second copy therefore exits with status 0 without touching the log, the preferences or the data
 * directory.
 */
fun main(args: Array<String>) {
    NativeLibraries.useShippedSqlite()
    LanHost.configureHttpServer()
    // Вторая копия процесса передаёт ссылку (или просьбу показаться)
    // первой и завершается.
    val openInTheOpenOne = args.firstOrNull(NotesLink::isOurs)
    val single = SingleInstance(DesktopPlatform.dataDir)
    // claim() returning false means another process holds the data directory. That copy receives
    // either the link or a plain show request, never both.
    if (!single.claim()) {
        if (openInTheOpenOne != null) {
            single.askTheOtherToOpen(openInTheOpenOne)
        } else {
            single.askTheOtherToShow()
        }
        exitProcess(0)
    }
    val context = DesktopPlatform.context
    FileLog.install()
    // Каталог данных — только для владельца.
    OwnerOnly.narrowDirectory(DesktopPlatform.dataDir)
    AppPrefs.init(context)
    // Both translation hooks are lambdas, so they are evaluated at each use. A language or
    // translation target changed later in AppPrefs is picked up without reinstalling them.
    TranslationTarget.storedCode = { AppPrefs.readingTranslationTarget }
    TranslationTarget.deviceLanguages = { listOf(Locale.getDefault().toLanguageTag()) }
    DesktopOwnKey.install()
    AppPrefs.noteLaunch()
    HintCenter.start()
    Strings.apply(AppPrefs.language)
    AccountStore.init(context)
    // Set as a lambda, so DesktopNetwork.isOnline() is checked again each time the sync code asks
    // whether it is offline.
    DeviceNetwork.offline = { !DesktopNetwork.isOnline() }
    BillingStore.init(context)
    DesktopLaTeXFamily.install()
    DesktopCheckFamily.install()
    DesktopStartup.initFunnelStores(context)
    PluginHost.start()
    WebSnapshotPdf.converter = HeadlessBrowserConverter()
    Observability.readTierFromBilling()
    // Дата установки — время создания каталога данных.
    Milestones.installedAt = {
        runCatching {
            Files
                .readAttributes(
                    DesktopPlatform.dataDir.toPath(),
                    BasicFileAttributes::class.java,
                ).creationTime().toMillis()
        }.getOrNull()
    }
    Observability.start(context)
    CrashReporting.applySharing()
    // Replaces the default handler for every thread. An uncaught throwable is logged under the tag
    // "Bradania" with its class name and then passed to CrashReporting.
    Thread.setDefaultUncaughtExceptionHandler { _, whatBroke ->
        Log.e("Bradania", "uncaught ${whatBroke::class.simpleName}", whatBroke)
        CrashReporting.capture(whatBroke)
    }
    // Причина, по которой ядро не загрузилось, или null.
    val coreLoadProblem = runCatching { BradaniaCore.ensureLoaded() }.exceptionOrNull()?.let {
        Log.e("Bradania", "core not loaded", it)
        CrashReporting.capture(it, mapOf("stage" to "core_load"))
        it.message ?: it::class.simpleName
    }
    // Records two flags: whether the core loaded, and whether PDFium is available. If the
    // PdfiumEngine.available check itself throws, it counts as false.
    LaunchReport.write(
        coreLoadProblem == null,
        runCatching { PdfiumEngine.available }.getOrDefault(false),
    )
    XimWake.startIfNeeded { Log.i("XimWake", it) }
    NotesLinkScheme.registerInBackground()

    bradaniaApplication {
        // Сохранённые расположение, позиция и размер окна.
        val restored = remember { WindowMemory.initialState() }
        val windowState = rememberWindowState(
            placement = restored.first,
            position = restored.second,
            size = restored.third,
            isMinimized = false,
        )
        RememberWindowBounds(windowState)
        val scope = rememberCoroutineScope()
        val session = remember { AppSession(scope) }
        // restore() runs once, inside remember, when the Workspace is created. It does not run
        // again on recomposition.
        val workspace = remember { Workspace(scope).apply { restore() } }
        val searchRequester = remember { FocusRequester() }
        val library = remember { LibraryPanelState() }
        val settingsOpen = remember { mutableStateOf(false) }
        val shortcutsOpen = remember { mutableStateOf(false) }
        // WindowKeys takes ten callbacks by position: open, search, library, settings, shortcuts,
        // close, split, add, shelf toggle and shelf cycle. Their order must match its constructor.
        val windowKeys = remember {
            WindowKeys(
                { CompanionChooser.pickDocument()?.let(workspace::openFile) },
                { library.requestSearch() },
                { library.toggle() },
                { settingsOpen.value = true },
                { shortcutsOpen.value = true },
                {
                    // Closing acts only when the focused side actually holds a paper. An empty
                    // side is left alone.
                    if (workspace.paper(workspace.focused) != null) {
                        workspace.close(workspace.focused)
                    }
                },
                {
                    // The callback returns canSplit, so the key counts as handled only when a
                    // split was possible. The split is toggled only in that case.
                    workspace.canSplit.also { can ->
                        if (can) workspace.toggleSplit(workspace.focused)
                    }
                },
                { LibraryAdd.pickFromAnywhere(Analytics.AddVia.KEY) },
                {
                    // When the shelf is hidden, this press will show it, so the library panel is
                    // told a paper view opened before the toggle.
                    if (!workspace.shelfShown) library.paperOpened()
                    workspace.toggleShelf()
                },
                { direction: Int ->
                    workspace.cycleShelf(direction).also { if (it) library.paperOpened() }
                },
            )
        }
        val windowShown = remember { mutableStateOf(true) }
        val trayState = rememberTrayState()
        // Прятать окно в трей можно, только если трей есть и есть чем его нарисовать.
        val trayAllowed = isTraySupported && appIcon != null
        val composeWindowRef = remember { mutableStateOf<AwtWindow?>(null) }
        // showRequests is conflated, so several pending show requests collapse into one window
        // raise. linkRequests is unlimited, so trySend never drops a forwarded link while the
        // channel is open.
        val showRequests = remember { Channel<Unit>(Channel.CONFLATED) }
        val linkRequests = remember { Channel<String>(Channel.UNLIMITED) }
        // A link given on this copy's own command line goes through the same queue as links
        // forwarded by later copies.
        LaunchedEffect(Unit) { openInTheOpenOne?.let { linkRequests.send(it) } }
        // Просьбы второй копии: показать окно или открыть ссылку.
        LaunchedEffect(Unit) {
            launch {
                single.listen(
                    onShow = { showRequests.trySend(Unit) },
                    onOpen = { linkRequests.trySend(it) },
                )
            }
            launch {
                for (link in linkRequests) {
                    NotesLink.open(link)
                    showRequests.trySend(Unit)
                }
            }
            for (request in showRequests) showMainWindow(windowState, windowShown, composeWindowRef)
        }
        // The icon is copied into a local because appIcon is a delegated property and cannot be
        // smart-cast after the null check.
        val trayIcon = appIcon
        // The tray appears while the plugin host keeps running, or while the window is hidden. A
        // hidden window always has a way back.
        if (trayAllowed && trayIcon != null && (PluginHost.keepsRunning || !windowShown.value)) {
            val trayText = if (PluginHost.plan.resident) {
                Strings.get("tray.tooltip")
            } else {
                Strings.get("app.name")
            }
            Tray(
                icon = trayIcon,
                state = trayState,
                tooltip = trayText,
                onAction = { showMainWindow(windowState, windowShown, composeWindowRef) },
            ) {
                Item(Strings.get("tray.open"), onClick = { showMainWindow(windowState, windowShown, composeWindowRef) })
                // The requests switch is enabled when it is already on, so it can always be turned
                // off. It can be turned on only when the host readiness is READY.
                if (PluginHost.resident != null) {
                    CheckboxItem(
                        Strings.get("settings.jobs.switch"),
                        checked = PluginHost.requestsOn,
                        enabled = PluginHost.requestsOn || PluginHost.readiness == HostPlan.Readiness.READY,
                        onCheckedChange = PluginHost::setRequests,
                    )
                }
                Separator()
                // this@bradaniaApplication is the ApplicationScope that quit needs for
                // exitApplication.
                Item(Strings.get("update.quit"), onClick = { quit(this@bradaniaApplication, workspace) })
            }
        }
        // Периодическая сверка прав из покупки.
        LaunchedEffect(Unit) {
            while (true) {
                delay(ENTITLEMENT_TICK_MILLIS)
                BillingStore.syncIfStale()
            }
        }
        LaunchedEffect(Unit) { Analytics.sessionStarted() }
        // The title follows the focused pane. With a paper titled "Notes" and an app name "App",
        // the title reads "Notes — App".
        val frontPaper = workspace.paper(workspace.focused)
        val appName = Strings.get("app.name")
        val windowTitle = windowTitle(frontPaper?.title, appName)
        Window(
            onCloseRequest = {
                when {
                    // Пока хост держит работу, крестик прячет окно в трей.
                    trayAllowed && PluginHost.keepsRunning -> {
                        persistAll(workspace)
                        windowShown.value = false
                        if (!HostPrefs.trayNoticeShown) {
                            HostPrefs.trayNoticeShown = true
                            trayState.sendNotification(
                                Notification(
                                    Strings.get("app.name"),
                                    Strings.get("tray.closed.notice"),
                                    Notification.Type.Info,
                                ),
                            )
                        }
                    }
                    else -> quit(this@bradaniaApplication, workspace)
                }
            },
            state = windowState,
            visible = windowShown.value,
            title = windowTitle,
            icon = appIcon,
            onPreviewKeyEvent = { coreLoadProblem == null && windowKeys.onKey(it) },
        ) {
            val nativeWindow = this@Window.window
            // Runs after every successful composition, so showMainWindow always has the current
            // AWT window for toFront.
            SideEffect { composeWindowRef.value = nativeWindow }
            // Runs again when visibility or the minimized state changes. A hidden window is
            // un-minimized, so showing it later brings back a normal window.
            LaunchedEffect(windowShown.value, windowState.isMinimized) {
                if (!windowShown.value) windowState.isMinimized = false
                reportSessionState(windowState, windowShown)
            }
            val windowFocused = LocalWindowInfo.current.isWindowFocused
            LaunchedEffect(windowFocused) { UsageMeter.setForeground(windowFocused) }
            LaunchedEffect(windowFocused) { refreshOnForeground(windowFocused) }
            // Hints are active only while the window is both focused and shown. A focused window
            // that is hidden to the tray does not count.
            LaunchedEffect(windowFocused, windowShown.value) {
                HintCenter.setActive(windowFocused && windowShown.value)
                updatePaperCardFocus(windowFocused, windowShown)
            }
            // These one-shot effects start when the window content first composes. They are
            // cancelled with it.
            LaunchedEffect(Unit) { runPaperCardAuto(workspace) }
            LaunchedEffect(Unit) { workspace.autosaveLoop() }
            LaunchedEffect(Unit) { DesktopStartup.onWindowShown() }
            LaunchedEffect(Unit) { reportColdStart() }
            LaunchedEffect(Unit) { handwritingCatchUp() }
            // Remembered per workspace, so the drop target keeps the same callback across
            // recompositions. When DroppedFiles.toOpen finds nothing, the drop is ignored.
            // Otherwise the count from toAdd goes along as the third argument.
            val openDropped: (List<File>) -> Unit = remember(workspace) {
                { files: List<File> ->
                    DroppedFiles.toOpen(files)?.let { pdf ->
                        workspace.openFile(
                            pdf,
                            Analytics.OpenVia.DROP,
                            DroppedFiles.toAdd(files).size,
                        )
                    }
                }
            }
            val windowDrop = rememberFileDropTarget(onDrop = openDropped)
            BradaniaTheme(layoutDirection = Strings.layoutDirection) {
                // Ядро не загрузилось — вместо приложения экран с причиной.
                if (coreLoadProblem != null) {
                    LaunchProblemScreen(coreLoadProblem)
                } else {
                // The Box wraps the whole app, so mouse chords and file drops work anywhere in the
                // window.
                Box(Modifier.fillMaxSize().mouseChords { windowKeys.onChord(it) }.fileDrop(windowDrop)) {
                BradaniaApp(
                    session,
                    workspace,
                    searchRequester,
                    settingsOpen.value,
                    { settingsOpen.value = it },
                    // Заметка открывается в своей панели, остальное — в читалке.
                    { paper, side, modifier ->
                        if (paper.isCompanion) {
                            CompositionLocalProvider(LocalThemeSections provides { note, outline, open -> ThemeOutlineSections(note, outline, open) }) {
                                CompanionPane(
                                    paper,
                                    { workspace.focused = side },
                                    modifier,
                                )
                            }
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
                    library,
                    { quit(this@bradaniaApplication, workspace) },
                )
                }
                }
                }
        }
    }
}

/**
 * 60 × 60 × 1,000 = 3,600,000 ms, which is one hour between entitlement checks.
 */
private const val ENTITLEMENT_TICK_MILLIS = 60L * 60L * 1_000L

/** Иконка приложения из ресурсов или null, если её нет. */
private val appIcon: Painter? by lazy {
    val loader = Thread.currentThread().contextClassLoader
    loader.getResourceAsStream("icons/bradania.png")?.use { stream ->
        BitmapPainter(Image.makeFromEncoded(stream.readBytes()).toComposeImageBitmap())
    }
}

/** Заголовок окна: «название статьи — приложение» или только имя приложения. */
fun windowTitle(paperTitle: String?, appName: String): String =
    paperTitle?.takeIf { it.isNotBlank() }?.let { "$it — $appName" } ?: appName

/** application со своей фабрикой обработчиков исключений окон. */
private fun bradaniaApplication(content: @Composable ApplicationScope.() -> Unit) {
    application {
        val exceptions = remember { WindowExceptions() }
        CompositionLocalProvider(
            LocalWindowExceptionHandlerFactory provides exceptions,
        ) { content() }
    }
}

/**
 * Shared by hide-to-tray and quit, so hiding also ends the analytics session and flushes usage,
 * sessions, companion documents and the workspace. The preferences flush comes last.
 */
private fun persistAll(workspace: Workspace) {
    Analytics.sessionEnded()
    UsageMeter.flush()
    PaperSessions.flushBlocking()
    CompanionDocuments.flushBlocking()
    workspace.persistNow()
    FileSharedPreferences.flush()
}

/**
 * Saves state first, then shuts down the plugin host and closes all ONNX embedders. Only after
 * that does exitApplication end the application.
 */
internal fun quit(scope: ApplicationScope, workspace: Workspace) {
    persistAll(workspace)
    PluginHost.shutdown()
    OnnxEmbedder.closeAll()
    scope.exitApplication()
}

/** Показать (или поднять) главное окно из состояния «спрятано в трей». */
private fun showMainWindow(
    windowState: WindowState,
    windowShown: MutableState<Boolean>,
    composeWindowRef: MutableState<AwtWindow?>,
) {
    // Makes the window visible and un-minimized through Compose state. The raise is queued for
    // later.
    windowShown.value = true
    windowState.isMinimized = false
    // toFront — в потоке AWT.
    EventQueue.invokeLater { composeWindowRef.value?.toFront() }
}
