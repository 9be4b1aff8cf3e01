package com.bradania.zotero.ai

import com.bradania.mendeley.ai.AIEngine
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.translation.TranslationPrompt
import com.bradania.zotero.translation.TranslationTarget
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.bradania.mendeley.ai.MainlandAIConfig
import com.bradania.mendeley.ai.MainlandAIRules
import com.bradania.mendeley.ai.OwnKeyClient
import com.bradania.mendeley.ai.OwnKeyEndpoint
import com.bradania.mendeley.ai.OwnKeyProvider

/**
 * The state behind the own-key setup screen, held apart from its layout.
 *
 * It covers what a person can do there: choose a service, write its details, test the connection.
 * Storing a key and remembering a choice is the settings store's job and runs underneath each of
 * these calls. Background work runs on the [scope] handed in.
 */
class OwnKeySetupModel(
    private val settings: OwnKeySettings,
    private val scope: CoroutineScope,
    private val clipboard: () -> String? = { null },
    regions: Collection<String> = listOf(Locale.getDefault().country),
    language: Locale = Locale.getDefault(),
    private val report: (Analytics.OwnKeySetupStep, String?, OwnKeyMessage?) -> Unit = Analytics::ownKeySetup,
    private val io: CoroutineContext = Dispatchers.IO,
    private val client: () -> OwnKeyClient = { OwnKeyClient() },
) {
    /** Decided once, from [regions] and [language], when the model is made. */
    val recommended: OwnKeyProvider = OwnKeyProvider.recommended(regions, language)

    /** The service on the ballot. "" until one has been chosen. */
    var providerId: String by mutableStateOf(settings.providerId.orEmpty())
        private set

    /** The address being written. Only reaches the store when [commitDrafts] runs. */
    var urlDraft: String by mutableStateOf("")

    /** The key as it is being typed. Cleared the moment it is saved. */
    var keyDraft: String by mutableStateOf("")

    var modelDraft: String by mutableStateOf("")

    /** Whether a key is stored at all. */
    var hasStoredKey: Boolean by mutableStateOf(false)
        private set

    var fetchedModels: List<String> by mutableStateOf(emptyList())
        private set

    /** The connection test, start to finish. */
    var test: Test by mutableStateOf(Test.Idle)
        private set

    /** A question waiting for [agree] or [dismissWarning]. */
    var warning: Warning? by mutableStateOf(null)
        private set

    /** A note about the last key typed or pasted. */
    var keyNotice: KeyNotice? by mutableStateOf(null)
        private set

    /** True from the tap that read the clipboard to the verdict, so the button cannot be pressed twice. */
    var pasting: Boolean by mutableStateOf(false)
        private set

    /** Whether the service's details are shown. */
    var detailsOpen: Boolean by mutableStateOf(false)

    init {
        /** Own key is chosen but no service is stored yet: start on the recommended one. */
        if (settings.preferredEngine == AIEngine.OWN_KEY && providerId.isEmpty()) {
            // With no providers listed nothing is chosen and [providerId] stays "".
            recommendedId?.let { start ->
                settings.providerId = start
                providerId = start
            }
        }
        /** A service that takes a typed address opens with its details shown. */
        detailsOpen = provider?.takesTypedUrl == true
        loadDrafts()
    }

    /** The services in the order the picker lists them. */
    val providers: List<OwnKeyProvider> get() = OwnKeyProvider.pickerOrder(settings.providers(), recommended)

    // Null when [providerId] is "" or names a service no longer listed.
    val provider: OwnKeyProvider? get() = providers.firstOrNull { it.id == providerId }

    /** The first service in the picker. */
    val recommendedId: String? get() = providers.firstOrNull()?.id

    /** The service being talked about, as analytics names it. */
    private val providerWord: String? get() = provider?.let { Analytics.AILaunchFacts.providerWord(it) }

    internal val steps: List<QuickStep> get() = QuickStep.of(provider)

    val engine: AIEngine get() = settings.preferredEngine

    // Baked-in suggestions come first; fetched names already among them are not repeated.
    val modelChoices: List<String>
        get() {
            val baked = provider?.suggestedModels.orEmpty()
            return baked + fetchedModels.filterNot(baked::contains)
        }

    val mainlandConfig: MainlandAIConfig? get() = settings.mainlandConfig()

    val mainland: Boolean get() = settings.isMainland

    val configuredEndpoint: OwnKeyEndpoint? get() = settings.configuredEndpoint()

    val readyEndpoint: OwnKeyEndpoint? get() = settings.readyEndpoint()

    // An empty address is not flagged; it is only incomplete.
    val urlInvalid: Boolean get() = urlDraft.isNotEmpty() && OwnKeyProvider.normalizedBaseUrl(urlDraft) == null

    /** Whether any draft differs from what is stored. */
    val hasDrafts: Boolean
        get() {
            val active = provider ?: return false
            val model = modelDraft.trim()
            // A blank model draft never counts as a change, since a blank model is never stored.
            return (active.takesKey && keyDraft.isNotBlank()) ||
                (active.takesTypedUrl && urlDraft != settings.typedUrl(active)) ||
                (model.isNotEmpty() && model != settings.model(active))
        }

    val complete: Boolean
        get() {
            // A stored, usable configuration is complete whatever the drafts hold.
            if (configuredEndpoint != null) return true
            val active = provider ?: return false
            if (active.takesTypedUrl && OwnKeyProvider.normalizedBaseUrl(urlDraft) == null) return false
            if (modelDraft.isBlank() && settings.model(active).isEmpty()) return false
            // A service that needs no key is complete without one.
            return !active.needsKey || keyDraft.isNotBlank() || hasStoredKey
        }

    // False while running, so a test cannot be started twice from the button.
    val canTest: Boolean get() = test !is Test.Running && complete

    /** Choosing own key asks for the terms first; any other engine is set at once. */
    fun chooseEngine(next: AIEngine) {
        // Terms are asked only when switching to own key, not when it is already chosen.
        if (next == AIEngine.OWN_KEY && settings.preferredEngine != AIEngine.OWN_KEY) {
            warning = Warning.Choosing
            report(Analytics.OwnKeySetupStep.STARTED, providerWord, null)
        } else if (next != settings.preferredEngine) {
            /** Other engines need no terms. */
            settings.preferredEngine = next
        }
    }

    /** Answers [warning] with consent. */
    fun agree() {
        when (val asked = warning) {
            Warning.Choosing -> {
                settings.acceptTerms()
                /** No service chosen yet: take the recommended one. */
                if (providerId.isEmpty()) recommendedId?.let(::put)
                settings.preferredEngine = AIEngine.OWN_KEY
                report(Analytics.OwnKeySetupStep.AGREED, providerWord, null)
            }

            is Warning.Using -> {
                settings.recordConsent(asked.endpoint)
                report(Analytics.OwnKeySetupStep.IN_USE, providerWord, null)
            }

            null -> Unit
        }
        // Cleared whatever was asked, including when nothing was.
        warning = null
    }

    // Leaves the engine and consent as they were; nothing is stored.
    fun dismissWarning() {
        warning = null
    }

    /** Saves what was written for the service being left, then turns to the one chosen. */
    fun chooseProvider(id: String) {
        // Choosing the current service again would commit and reload the drafts, clearing a typed
        // key.
        if (id == providerId) return
        put(id)
        report(Analytics.OwnKeySetupStep.PROVIDER, providerWord, null)
    }

    private fun put(id: String) {
        // Commits before [providerId] changes, so the drafts are stored under the service being
        // left.
        commitDrafts()
        providerId = id
        settings.providerId = id
        // Opens the details for a typed address but never closes them.
        if (provider?.takesTypedUrl == true) detailsOpen = true
        loadDrafts()
    }

    fun editUrl(value: String) {
        urlDraft = value
        // An edit makes the last verdict stale; a running test keeps its state until it decides.
        if (test !is Test.Running) test = Test.Idle
    }

    fun editKey(value: String) {
        keyDraft = value
        if (test !is Test.Running) test = Test.Idle
    }

    fun editModel(value: String) {
        modelDraft = value
        if (test !is Test.Running) test = Test.Idle
    }

    // Resets every per-service piece of state; called when the model is made and on each change of
    // service.
    private fun loadDrafts() {
        fetchedModels = emptyList()
        test = Test.Idle
        keyNotice = null
        /** Whatever was in the field was for the service being left, and is nobody's to carry over. */
        keyDraft = ""
        val active = provider
        if (active == null) {
            urlDraft = ""
            modelDraft = ""
            hasStoredKey = false
            return
        }
        urlDraft = settings.typedUrl(active)
        modelDraft = settings.model(active)
        hasStoredKey = settings.key(active) != null
    }

    /**
     * Stores the drafts that differ from what is saved. A typed key is stored and then cleared
     * from its field.
     */
    fun commitDrafts() {
        val active = provider ?: return
        if (active.takesTypedUrl && urlDraft != settings.typedUrl(active)) {
            settings.setTypedUrl(urlDraft, active)
        }
        val model = modelDraft.trim()
        if (model.isNotEmpty() && model != settings.model(active)) {
            settings.setModel(model, active)
        }
        // Trimmed so stray whitespace around a typed key is not stored.
        val key = keyDraft.trim()
        if (active.takesKey && key.isNotEmpty()) {
            settings.setKey(key, active)
            keyDraft = ""
            // Read back from the store rather than assumed, in case the store rejects it.
            hasStoredKey = settings.key(active) != null
            val word = Analytics.AILaunchFacts.providerWord(active)
            report(Analytics.OwnKeySetupStep.KEY, word, null)
            if (active.accepts(key)) {
                keyNotice = null
            } else {
                /** The key is kept anyway; the notice only warns. */
                keyNotice = KeyNotice.TypedWrongShape(active.name)
                report(Analytics.OwnKeySetupStep.FORMAT, word, null)
            }
        }
    }

    /** Picking a model from the list saves it at once. */
    fun chooseModel(model: String) {
        // Going through [editModel] resets a stale verdict before the choice is stored.
        editModel(model)
        commitDrafts()
    }

    /** Starts using the configured service, asking for the terms first if they were not accepted. */
    fun use() {
        // Commits first so the endpoint reflects what is on screen.
        commitDrafts()
        val endpoint = settings.configuredEndpoint() ?: return
        if (settings.acceptsCurrentTerms()) {
            /** The current terms are already accepted, so no question is needed. */
            settings.recordConsent(endpoint)
            report(Analytics.OwnKeySetupStep.IN_USE, providerWord, null)
        } else {
            warning = Warning.Using(endpoint)
        }
    }

    /** Withdraws: the work stops reaching this service and begins reaching this device again. */
    fun stop(endpoint: OwnKeyEndpoint) {
        // Consent is withdrawn before the engine changes, so no work goes to this service once the
        // device engine is chosen.
        settings.revokeConsent(endpoint)
        settings.preferredEngine = AIEngine.THIS_DEVICE
        report(Analytics.OwnKeySetupStep.STOPPED, providerWord, null)
    }

    fun testConnection() {
        // A second tap while a test is out is ignored rather than starting a parallel request.
        if (test is Test.Running) return
        commitDrafts()
        settings.configuredEndpoint() ?: return
        // Set here as well as in [test] so the button is disabled before the launched coroutine
        // first runs.
        test = Test.Running
        scope.launch { test() }
    }

    /**
     * The connection test itself, run to a verdict in [test]: one sentence is sent with the same
     * instructions a translation uses. Suspends until decided; [testConnection] launches it on [scope].
     */
    suspend fun test() {
        // Also committed here because [pasteAndVerify] calls this without [testConnection].
        commitDrafts()
        val endpoint = settings.configuredEndpoint() ?: return
        // Captured before the request so the reply can be checked against the service chosen by
        // the time it arrives.
        val asked = providerId
        val word = providerWord
        test = Test.Running
        /** A cancelled test goes back to idle and stays cancelled. */
        val answer = try {
            val system = TranslationPrompt.instructions(TranslationTarget.current)
            // The same instructions as a real translation, so a service that refuses those is
            // caught by the test.
            Result.success(client().complete(endpoint, system, TEST_SENTENCE, TEST_MAX_TOKENS))
        } catch (giveUp: CancellationException) {
            // Without this the state would stay Running, and [canTest], [paste] and the edit
            // handlers would keep treating a test as under way.
            test = Test.Idle
            throw giveUp
        } catch (failure: Exception) {
            Result.failure(failure)
        }
        // Only the service that was asked about gets a verdict; if the person switched services
        // while the request was out, the answer is dropped and [test] is left to the new service's
        // reset.
        if (providerId != asked) return
        answer.fold(
            onSuccess = { text ->
                /** A reply carrying the operator's refusal is not a working connection. */
                val verdict = if (MainlandAIRules.withholds(text, settings.mainlandConfig())) {
                    DiagnosticLog.record(
                        "ai-own-key",
                        "test withheld by the operator's terms · ${endpoint.host} · ${endpoint.model}",
                    )
                    report(Analytics.OwnKeySetupStep.FAILED, word, OwnKeyMessage.REFUSED)
                    Test.Failed(Problem.Key(OwnKeyMessage.REFUSED))
                } else {
                    report(Analytics.OwnKeySetupStep.VERIFIED, word, null)
                    // Only the first 120 characters of the reply are kept for display.
                    Test.Succeeded(text.take(TEST_SHOWN_CHARACTERS))
                }
                test = verdict
            },
            onFailure = { error ->
                report(Analytics.OwnKeySetupStep.FAILED, word, OwnKeyMessage.of(error))
                test = Test.Failed(Problem.of(error))
            },
        )
    }

    fun fetchModels() {
        commitDrafts()
        val endpoint = settings.configuredEndpoint() ?: return
        val asked = providerId
        scope.launch {
            try {
                val listed = client().models(endpoint)
                // The list is dropped if the service changed while it was being fetched, so one
                // service's models never appear under another.
                if (providerId != asked) return@launch
                fetchedModels = listed
                // An empty list is shown as a failure, though the empty list is still stored.
                if (listed.isEmpty()) test = Test.Failed(Problem.NoModels)
            } catch (giveUp: CancellationException) {
                throw giveUp
            } catch (failure: Exception) {
                if (providerId == asked) {
                    // An error for a service no longer chosen is not shown.
                    test = Test.Failed(Problem.of(failure))
                }
            }
        }
    }

    /** Reports that the service's key page was opened. */
    fun keyPageOpened() {
        report(Analytics.OwnKeySetupStep.KEY_PAGE, providerWord, null)
    }

    fun paste() {
        // Also refused while a test runs, since a paste would store a key and start a test of its
        // own.
        if (pasting || test is Test.Running) return
        scope.launch { pasteAndVerify() }
    }

    /**
     * Reads a key from the clipboard, stores it and, when the service can be reached, tests it.
     * Returns what was reached.
     */
    suspend fun pasteAndVerify(): PasteOutcome {
        if (pasting || test is Test.Running) return PasteOutcome.BUSY
        val active = provider ?: return PasteOutcome.FAILED
        if (!active.takesKey) return PasteOutcome.FAILED
        // Cleared in the finally block, so an early return, a failure or a cancellation all
        // release the button.
        pasting = true
        try {
            // The clipboard is read on [io]; a null read is treated like an empty one.
            val pasted = withContext(io) { clipboard() }?.trim().orEmpty()
            if (pasted.isEmpty()) {
                keyNotice = KeyNotice.ClipboardEmpty
                return PasteOutcome.CLIPBOARD_EMPTY
            }
            val word = Analytics.AILaunchFacts.providerWord(active)
            /** Pasted text that does not look like a key for the service is not stored. */
            if (!active.accepts(pasted)) {
                keyNotice = KeyNotice.PastedWrongShape(active.name)
                report(Analytics.OwnKeySetupStep.FORMAT, word, null)
                return PasteOutcome.WRONG_SHAPE
            }
            keyNotice = null
            // The typed draft is cleared before committing so it cannot overwrite the pasted key.
            keyDraft = ""
            commitDrafts()
            // Set after [commitDrafts] so the stored key is the pasted one.
            settings.setKey(pasted, active)
            hasStoredKey = settings.key(active) != null
            report(Analytics.OwnKeySetupStep.KEY, word, null)
            /** Without an endpoint there is nothing to test; for a typed address it is not usable. */
            if (settings.configuredEndpoint() == null) {
                // A service with a fixed address can still lack a model, so only a typed address
                // is blamed here.
                if (active.takesTypedUrl) test = Test.Failed(Problem.UrlInvalid)
                return PasteOutcome.SAVED
            }
            test()
            // [test] returns early when the service changed, so a stale verdict must not count as
            // verified.
            if (providerId != active.id) return PasteOutcome.FAILED
            // The endpoint is checked again because the test could end after the stored details
            // changed.
            if (test !is Test.Succeeded || settings.configuredEndpoint() == null) return PasteOutcome.FAILED
            /** A working key for the chosen engine is put to use. */
            if (settings.preferredEngine == AIEngine.OWN_KEY) use()
            return PasteOutcome.VERIFIED
        } finally {
            pasting = false
        }
    }

    sealed interface Warning {
        data object Choosing : Warning

        /** Terms to accept before using [endpoint]. */
        data class Using(val endpoint: OwnKeyEndpoint) : Warning
    }

    sealed interface Test {
        data object Idle : Test

        data object Running : Test

        data class Succeeded(val text: String) : Test

        data class Failed(val problem: Problem) : Test
    }

    sealed interface Problem {
        data class Key(val message: OwnKeyMessage, val detail: String = "") : Problem

        data object NoModels : Problem

        /** An address that could not be used, so no request was made. */
        data object UrlInvalid : Problem

        companion object {
            fun of(error: Throwable): Problem {
                val message = OwnKeyMessage.of(error)
                // The detail is kept only for client failures; other errors carry "".
                return Key(message, (error as? OwnKeyClient.Failure)?.detail.orEmpty())
            }
        }
    }

    sealed interface KeyNotice {
        data class TypedWrongShape(val provider: String) : KeyNotice

        data object ClipboardEmpty : KeyNotice

        /** Like [TypedWrongShape], for a pasted key, which is not stored. */
        data class PastedWrongShape(val provider: String) : KeyNotice
    }

    /** What [pasteAndVerify] reached. */
    enum class PasteOutcome {
        /** Nothing was to be read. */
        CLIPBOARD_EMPTY,

        /** Read, but not stored: it does not look like a key for the service. */
        WRONG_SHAPE,

        /** Stored, but there was no connection to read it over, so nothing was tested. */
        SAVED,

        /** Stored, and the test succeeded. */
        VERIFIED,

        /** No service taking a key, the service changed, or the test did not succeed. */
        FAILED,

        /** A paste was already under way. */
        BUSY,
    }

    companion object {
        /** The sentence sent to test a connection. */
        const val TEST_SENTENCE = "Careful reading takes time, but it is how research begins."

        /**
         * Caps the reply to the test sentence so a test costs little.
         */
        const val TEST_MAX_TOKENS = 256
        const val TEST_SHOWN_CHARACTERS = 120
    }
}

@Composable
internal fun rememberOwnKeySetupModel(
    settings: OwnKeySettings,
    language: Locale,
    clipboard: () -> String?
): OwnKeySetupModel {
    val scope = rememberCoroutineScope()
    // Keyed on settings and language only; a new clipboard lambda alone reuses the old model.
    val model = remember(settings, language) {
        OwnKeySetupModel(settings, scope, clipboard = clipboard, language = language)
    }
    // Disposing the model, which happens when settings or language change or the caller leaves
    // composition, commits any unsaved drafts so edits are not lost.
    DisposableEffect(model) {
        onDispose { model.commitDrafts() }
    }
    return model
}
