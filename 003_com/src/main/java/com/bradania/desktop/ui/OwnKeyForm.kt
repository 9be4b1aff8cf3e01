package com.bradania.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.desktop.ai.OwnKeyMessages
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.MainlandAIConfig
import com.bradania.mendeley.ai.MainlandAIRules
import com.bradania.mendeley.ai.OwnKeyClient
import com.bradania.mendeley.ai.OwnKeyEndpoint
import com.bradania.mendeley.ai.OwnKeyProvider
import com.bradania.mendeley.ai.OwnKeySettings
import com.bradania.mendeley.translation.TranslationPrompt
import com.bradania.mendeley.translation.TranslationTarget

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the state of the form for using one's own AI service.
 */
class OwnKeyForm(
    private val settings: OwnKeySettings,
    private val scope: CoroutineScope,
    private val client: () -> OwnKeyClient = { OwnKeyClient() },
) {
    /** The id of the chosen service, or empty when none is chosen. */
    var providerId by mutableStateOf(settings.providerId ?: "")
        private set
    var urlDraft by mutableStateOf("")
        private set
    var keyDraft by mutableStateOf("")
        private set
    var modelDraft by mutableStateOf("")
        private set

    /** True when a key is stored for the chosen service. */
    var hasStoredKey by mutableStateOf(false)
        private set

    /** Models the service reported, offered in the picker. */
    var fetchedModels by mutableStateOf<List<String>>(emptyList())
        private set

    var test by mutableStateOf<Test>(Test.Idle)
        private set

    /** Set when a choice needs a consent the learner has not given. */
    var warning by mutableStateOf<Warning?>(null)
        private set

    init {
        loadDrafts()
    }

    /** The engine chosen in the settings. */
    val engine: AIEngine get() = settings.preferredEngine

    /**
     * Switching to the own-key engine asks for consent first; any other
     * engine is taken at once.
     */
    fun chooseEngine(next: AIEngine) {
        // Only a switch into the own-key engine asks first; picking it again when already chosen
        // changes nothing.
        if (next == AIEngine.OWN_KEY && settings.preferredEngine != AIEngine.OWN_KEY) {
            warning = Warning.Choosing
            return
        }
        if (next != settings.preferredEngine) {
            settings.preferredEngine = next
        }
    }

    fun agree() {
        // agree acts on whichever warning is shown and then clears it; with none shown it only
        // clears.
        when (val asked = warning) {
            Warning.Choosing -> {
                settings.acceptTerms()
                settings.preferredEngine = AIEngine.OWN_KEY
            }
            is Warning.Using -> settings.recordConsent(asked.endpoint)
            null -> Unit
        }
        warning = null
    }

    fun dismissWarning() {
        warning = null
    }

    /** The services offered, in the order they are shown. */
    val providers: List<OwnKeyProvider> get() = settings.providers()

    /** The service the learner has chosen, when it is one we know. */
    val provider: OwnKeyProvider? get() = providers.firstOrNull { it.id == providerId }

    /** Switches the service, saving what was typed for the previous one. */
    fun chooseProvider(id: String) {
        if (id == providerId) return
        // Drafts are committed before providerId changes, since commitDrafts saves them under the
        // service providerId names.
        commitDrafts()
        providerId = id
        settings.providerId = id
        loadDrafts()
    }

    fun editUrl(value: String) {
        urlDraft = value
        // Editing while a test runs leaves Running in place, so canTest stays false until that
        // test finishes.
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

    /** True when the address typed cannot describe a service. */
    val urlInvalid: Boolean
        get() = urlDraft.isNotEmpty() &&
            OwnKeyProvider.normalizedBaseUrl(urlDraft) == null

    /**
     * Models to offer: suggestions first, then the service's own list
     * without the suggested ones.
     */
    val modelChoices: List<String>
        get() {
            val suggested = provider?.suggestedModels ?: emptyList()
            // A model both suggested and fetched appears once, in its suggested place; for example
            // suggested [a, b] and fetched [b, c] give [a, b, c].
            return suggested + fetchedModels.filterNot { it in suggested }
        }

    /** The mainland configuration from the settings, if any. */
    val mainlandConfig: MainlandAIConfig? get() = settings.mainlandConfig()

    /** The endpoint the settings describe, if any. */
    val configuredEndpoint: OwnKeyEndpoint? get() = settings.configuredEndpoint()

    /** The endpoint ready for use, if any. */
    val readyEndpoint: OwnKeyEndpoint? get() = settings.readyEndpoint()

    val complete: Boolean
        get() {
            // A configured endpoint needs nothing more.
            if (configuredEndpoint != null) return true
            val provider = this.provider ?: return false
            if (provider.takesTypedUrl &&
                OwnKeyProvider.normalizedBaseUrl(urlDraft) == null
            ) {
                return false
            }
            // A model counts as present when either typed or already stored for this service.
            if (modelDraft.isBlank() && settings.model(provider).isEmpty()) {
                return false
            }
            // A key counts when typed or already stored; services that need none pass.
            return !provider.needsKey || keyDraft.isNotBlank() || hasStoredKey
        }

    val canTest: Boolean get() = test !is Test.Running && complete

    // Resets the fetched models, the test and the key draft, then reads the drafts for the chosen
    // service; the key itself is never loaded back into the form.
    private fun loadDrafts() {
        fetchedModels = emptyList()
        test = Test.Idle
        keyDraft = ""
        val provider = this.provider
        if (provider == null) {
            urlDraft = ""
            modelDraft = ""
            hasStoredKey = false
            return
        }
        urlDraft = settings.typedUrl(provider)
        modelDraft = settings.model(provider)
        hasStoredKey = settings.key(provider) != null
    }

    /** Saves the drafts for the service shown. */
    fun commitDrafts() {
        val provider = this.provider ?: return
        // The typed address is saved only for services that take one, and only when it changed.
        if (provider.takesTypedUrl && urlDraft != settings.typedUrl(provider)) {
            settings.setTypedUrl(urlDraft, provider)
        }
        val model = modelDraft.trim()
        // A blank model never overwrites the stored one, so clearing the field keeps the last
        // saved model.
        if (model.isNotEmpty() && model != settings.model(provider)) {
            settings.setModel(model, provider)
        }
        // A key is stored only when typed and never shown again: the draft is cleared and
        // hasStoredKey read back from the settings.
        val key = keyDraft.trim()
        if (provider.takesKey && key.isNotEmpty()) {
            settings.setKey(key, provider)
            keyDraft = ""
            hasStoredKey = settings.key(provider) != null
        }
    }

    /** The form leaves the screen: what was typed is kept. */
    fun onDispose() {
        commitDrafts()
    }

    fun chooseModel(model: String) {
        editModel(model)
        commitDrafts()
    }

    fun testConnection() {
        // Only one test runs at a time; a second call while Running does nothing.
        if (test is Test.Running) return
        commitDrafts()
        // The test uses the endpoint the settings build after the drafts are committed, never the
        // raw drafts; with no configured endpoint nothing starts and test stays as it was.
        val endpoint = settings.configuredEndpoint() ?: return
        test = Test.Running
        // Assigning test when the coroutine ends replaces any Idle set by edits made while it ran,
        // so the result shown may belong to drafts typed before the change.
        scope.launch {
            test = try {
                val answer = client().complete(
                    endpoint = endpoint,
                    system = TranslationPrompt.instructions(TranslationTarget.current),
                    user = TEST_SENTENCE,
                    maxTokens = TEST_MAX_TOKENS,
                )
                // On mainland, an answer the rules withhold counts as a failure even though the
                // service replied.
                if (settings.isMainland() && MainlandAIRules.withholds(answer, settings.mainlandConfig())) {
                    Test.Failed(Strings.get("ai.ownKey.error.refused"))
                } else {
                    // Only the first 120 characters of the answer are kept for display.
                    Test.Succeeded(answer.take(TEST_CHARS))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Test.Failed(OwnKeyMessages.text(e))
            }
        }
    }

    fun fetchModels() {
        commitDrafts()
        val endpoint = settings.configuredEndpoint() ?: return
        scope.launch {
            try {
                // The list replaces any earlier one; an empty reply clears the picker and reports
                // a failure through test.
                fetchedModels = client().models(endpoint)
                if (fetchedModels.isEmpty()) {
                    test = Test.Failed(Strings.get("ai.ownKey.error.noModels"))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                test = Test.Failed(OwnKeyMessages.text(e))
            }
        }
    }

    fun use() {
        commitDrafts()
        val endpoint = settings.configuredEndpoint() ?: return
        // Consent is recorded at once when the current terms are accepted; otherwise the warning
        // asks first and agree records it.
        if (settings.acceptsCurrentTerms()) {
            settings.recordConsent(endpoint)
        } else {
            warning = Warning.Using(endpoint)
        }
    }

    fun stop(endpoint: OwnKeyEndpoint) {
        settings.revokeConsent(endpoint)
        // Revoking consent for an endpoint also falls back to the on-device engine.
        settings.preferredEngine = AIEngine.THIS_DEVICE
    }

    sealed interface Test {
        data object Idle : Test

        data object Running : Test

        data class Succeeded(val text: String) : Test

        data class Failed(val message: String) : Test
    }

    /** What needs asking before the next thing may happen. */
    sealed interface Warning {
        /** Choosing the own-key engine, which needs the terms accepted. */
        data object Choosing : Warning

        /** Using one endpoint, which needs consent for it. */
        data class Using(val endpoint: OwnKeyEndpoint) : Warning
    }

    companion object {
        const val TEST_SENTENCE =
            "Careful reading takes time, but it is how research begins."
        const val TEST_MAX_TOKENS = 256
        const val TEST_CHARS = 120
    }
}
