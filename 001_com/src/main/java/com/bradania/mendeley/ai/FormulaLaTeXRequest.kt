package com.bradania.mendeley.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.observability.Analytics
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns one formula-to-LaTeX conversion: the render, the confirm, the call and the cache
 * write, as a Compose-state-driven state machine. The conversion runs in [scope] rather
 * than in the composition that shows it, so the pane only renders [phase].
 *
 * A stored conversion for the same paper and formula is picked up at construction, so
 * the request starts out as [Phase.Done] when one exists.
 */
class FormulaLaTeXRequest(
    val card: FormulaCard,
    internal val store: FormulaLaTeXStore,
    /** Owns the conversion and outlives the composition that shows it. */
    private val scope: CoroutineScope = SCOPE,
    /** The conversion call, given the card and the rendered PNG. */
    private val convert: suspend (FormulaCard, ByteArray) -> FormulaLaTeX.Converted = { c, b ->
        FormulaLaTeX.convert(c, b)
    },
    private val now: () -> Long = System::currentTimeMillis,
    /** The context the cache write runs on. */
    private val keeping: CoroutineContext = Dispatchers.IO,
) {
    /** What the pane renders; the PNG it needs lives on [png], outside the transitions. */
    sealed class Phase {
        /** No render yet. */
        data object Preparing : Phase()

        /** A render is available and no call has been made yet. */
        data object Ready : Phase()

        /** The confirm landed; a conversion call is outstanding. */
        data object Running : Phase()

        /** The converted [latex] and the [model] that produced it. */
        data class Done(val latex: String, val model: String) : Phase()

        /**
         * A null error means the render failed; a non-null one is the exception from the call or
         * the cache write.
         */
        data class Failed(val error: Throwable?) : Phase()
    }

    var phase: Phase by mutableStateOf(Phase.Preparing)
        private set

    var png: ByteArray? = null
        private set
    private var pixels: Int = 0

    init {
        // A stored conversion for this formula skips straight to Done.
        store.entry(card.paperId, card.formulaId)?.let { phase = Phase.Done(it.latex, it.model) }
    }

    /** Records the rendered PNG and its size; moves Preparing to Ready. */
    fun show(png: ByteArray, pixels: Int) {
        this.png = png
        this.pixels = pixels
        // A later show while Ready, Running, Done or Failed only swaps the PNG and size and leaves
        // the phase unchanged.
        if (phase == Phase.Preparing) phase = Phase.Ready
    }

    /** Called when the render failed. */
    fun renderFailed() {
        // A null error marks a render failure rather than a conversion failure.
        if (phase == Phase.Preparing) phase = Phase.Failed(null)
    }

    /** Estimated token cost of converting this card at the rendered size. */
    val estimatedTokens: Int get() = FormulaLaTeX.estimatedTokens(card, pixels)

    /** The converted LaTeX once the phase is Done, else null. */
    val latex: String? get() = (phase as? Phase.Done)?.latex

    // Running is excluded, so a second confirm while a call is outstanding does nothing; a Failed
    // request, whether its render or its call failed, can be run again once a PNG is present.
    val canRun: Boolean get() = png != null && (phase == Phase.Ready || phase is Phase.Failed)

    fun run() {
        // The PNG is read into a local once so the coroutine converts the same bytes even if show
        // replaces png while the call is outstanding.
        val png = this.png
        if (!canRun || png == null) return
        phase = Phase.Running
        scope.launch {
            try {
                val converted = convert(card, png)
                val entry = FormulaLaTeXStore.Entry(
                    converted.latex,
                    converted.model,
                    now(),
                )
                // The result is stored on the keeping context before Done is published.
                withContext(keeping) {
                    // An empty list of paper formula ids is passed as null rather than empty.
                    store.keep(entry, card.paperId, card.formulaId, card.paperFormulaIds.takeIf { it.isNotEmpty() })
                }
                // Usage is recorded only after the call and the cache write both succeed; a
                // failure in either skips it.
                Analytics.featureUsed(
                    Analytics.Feature.FORMULA_LATEX,
                    Analytics.Via.CONTEXT_MENU,
                    Analytics.Surface.READING,
                )
                // Phase is written after withContext returns, so the write happens back on the
                // scope's Main dispatcher that Compose state reads from.
                phase = Phase.Done(converted.latex, converted.model)
            } catch (e: CancellationException) {
                // A cancelled run goes back to Ready so it can be retried. This catch must
                // stay above the one below, because CancellationException IS an Exception.
                if (phase == Phase.Running) phase = Phase.Ready
                // Rethrowing keeps the coroutine cancelled instead of completing normally, so its
                // parent sees the cancellation.
                throw e
            } catch (e: Exception) {
                // Any other failure becomes content for the pane rather than a crash.
                phase = Phase.Failed(e)
            }
        }
    }

    /**
     * The shared scope that outlives any composition, created on first use.
     * SupervisorJob keeps one failed conversion from cancelling others sharing the scope.
     */
    companion object {
        /**
         * Lazy creation means no scope exists until a request that uses the default is built.
         */
        val SCOPE: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
    }

}
