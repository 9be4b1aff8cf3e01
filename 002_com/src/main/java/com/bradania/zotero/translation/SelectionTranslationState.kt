package com.bradania.zotero.translation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.ai.OwnKeyMessage
import com.bradania.zotero.observability.Analytics
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.bradania.mendeley.translation.TranslationSelectionText

/**
 * State of the selection translation card. [ask] lets the [gate] decide whether a selection
 * starts a translation, waits for provider setup, or does nothing; [setupClosed] asks [ready]
 * again before starting a waiting selection. At most one translation job runs at a time.
 */
open class SelectionTranslationState<Paper>(
    private val scope: CoroutineScope,
    private val translate: suspend (
        String,
        TranslationTargetLanguage,
        isCancelled: () -> Boolean,
        onDraft: (String) -> Unit,
    ) -> TranslatedSelection,
    private val gate: (Paper) -> Answer,
    private val ready: () -> Boolean,
    private val language: () -> TranslationTargetLanguage? = { TranslationTarget.translating },
) {

    enum class Answer { START, SETUP, NOTHING }

    /** Null while no card is showing. */
    var source: String? by mutableStateOf(null)
        private set
    var text: String? by mutableStateOf(null)
        private set
    var busy: Boolean by mutableStateOf(false)
        private set
    var failed: Boolean by mutableStateOf(false)
        private set
    var providerFailure: OwnKeyMessage? by mutableStateOf(null)
        private set

    /** The text behind an open full provider-setup; at most one waits. */
    var setupWanted: String? by mutableStateOf(null)
        private set

    /** The running translation and its cancellation flag; both are cleared by [hide]. */
    private var job: Job? = null
    private var cancelled: AtomicBoolean? = null

    val shown: Boolean get() = source != null

    /** Starts (or defers to setup for) a translation of [raw]. */
    fun ask(paper: Paper, raw: String): Boolean {
        val text = TranslationSelectionText.sourceText(raw)
        // A selection that becomes empty starts nothing and leaves any waiting setup text
        // untouched.
        if (text.isEmpty()) return false
        return when (gate(paper)) {
            Answer.START -> start(text)
            Answer.SETUP -> {
                // A new selection replaces any text already waiting; the gate's SETUP answer shows
                // no card yet.
                setupWanted = text
                true
            }
            Answer.NOTHING -> false
        }
    }

    /** The setup closed; the waiting selection starts only if the engine is ready now. */
    fun setupClosed() {
        // The waiting text is cleared before the ready check, so a second close does nothing and
        // the text is not kept if the engine is still not ready.
        val raw = setupWanted ?: return
        setupWanted = null
        if (ready()) start(raw)
    }

    private fun start(raw: String): Boolean {
        // One read of the target language serves the whole job; without one no card is shown.
        val target = language() ?: return false
        // Hiding first cancels any running job and raises its flag, so at most one job runs and
        // the old job cannot write into the new card.
        hide()
        // Each job gets its own flag. A late draft or result from a replaced job checks its own
        // raised flag, not the new one, and is dropped.
        val flag = AtomicBoolean(false)
        cancelled = flag
        source = raw
        busy = true
        job = scope.launch {
            try {
                val result = translate(
                    raw,
                    target,
                    { flag.get() },
                    { partial ->
                        // Drafts show until the card is hidden.
                        if (!flag.get() && partial.isNotEmpty()) text = partial
                    },
                )
                // A result that arrives after the card was hidden or replaced is dropped and not
                // counted.
                if (flag.get()) return@launch
                text = result.text
                // Only a completed translation of a card still showing is counted.
                Analytics.translationRan(
                    surface = Analytics.TranslationSurface.SELECTION,
                    engine = result.engine,
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the job ends the coroutine and is never shown as a
                // provider failure.
                throw error
            } catch (error: Exception) {
                // An error from a job already cancelled is ignored, so the card it belonged to
                // stays unmarked as failed.
                if (flag.get()) return@launch
                providerFailure = OwnKeyMessage.behind(error)
                failed = true
            } finally {
                // A cancelled job leaves busy alone, because hide() already reset it and a newer
                // job may have set it again.
                if (!flag.get()) busy = false
            }
        }
        return true
    }

    fun hide() {
        cancelled?.set(true)
        cancelled = null
        job?.cancel()
        job = null
        source = null
        text = null
        busy = false
        failed = false
        providerFailure = null
    }
}
