package com.bradania.desktop.ui

import com.bradania.desktop.translation.TranslationEngines
import com.bradania.desktop.translation.TranslationModelChoice
import com.bradania.desktop.translation.TranslationModelDownloads
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.mendeley.translation.TranslationModel
import com.bradania.mendeley.translation.TranslationModelDownload
/** Where the model choice stands, and how to change it, for the rows that show it. The live reads are supplied
 *  as functions rather than snapshots, so every call sees the current state. */
class TranslationModelRows(
    val offered: () -> List<TranslationModel>,
    val selected: () -> TranslationModel,
    val active: () -> TranslationModel,
    val choose: (TranslationModel) -> Unit,
    val download: (TranslationModel) -> TranslationModelDownload,
    /** the AI model last chosen, or null when there is none. */
    val aiSelected: () -> TranslationModel? = { null },
    val chooseAI: (TranslationModel?) -> Unit = {},
    val holdsTogether: (TranslationModel, TranslationModel) -> Boolean = { _, _ -> true },
    val eligible: (TranslationModel) -> Boolean = TranslationModelStore::eligible,
    /** whether this machine can run the translation engine; by default, whether the CPU supports AVX2. */
    val engineRuns: () -> Boolean = { TranslationEngines.cpuSupportsAvx2 },
) {
    /** A choice is offered only when more than one model is offered and the engine can run on this machine. */
    fun offersAChoice(): Boolean = offered().size > 1 && engineRuns()

    companion object {
        // The app-wide rows are built once, on first access, and shared by every caller after
        // that. Because each argument is a function reference rather than a value, building them
        // early freezes nothing: every read still reaches the store's current state.
        val app: TranslationModelRows by lazy {
            // Only eligible and engineRuns keep their defaults here, so eligibility comes from
            // TranslationModelStore and whether the engine runs comes from the AVX2 check; other
            // instances can pass their own functions in place of either.
            TranslationModelRows(
                offered = TranslationModelStore::offered,
                selected = TranslationModelStore::selectedModel,
                active = TranslationModelStore::activeModel,
                choose = TranslationModelChoice::choose,
                download = TranslationModelDownloads::of,
                aiSelected = TranslationModelStore::selectedAIModel,
                chooseAI = TranslationModelChoice::chooseAI,
                holdsTogether = TranslationModelStore::holdsTogether,
            )
        }
    }
}
