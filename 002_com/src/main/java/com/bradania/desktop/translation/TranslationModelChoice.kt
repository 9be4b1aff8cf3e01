package com.bradania.desktop.translation

import com.bradania.desktop.plugin.PluginHost
import com.bradania.mendeley.translation.TranslationModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Which translation model this app uses, and keeping the shared translator and the measured decoding speed in step
 *  with it. The choice lives in [TranslationModelStore]; this is where something is done when it changes. */
object TranslationModelChoice {
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs when the model in use changes: takes the old engine down, re-reads the speed and starts measuring it when
     *  it is not measured yet and measuring is automatic. */
    @Volatile internal var applied: () -> Unit = {
        runCatching { PluginHost.translate.releaseEngine() }
        TranslationSpeed.refresh()
        if (TranslationTiers.reason == TranslationTiers.Reason.NOT_MEASURED && TranslationSpeed.automatic) {
            TranslationSpeed.startMeasuring(false)
        }
        PluginHost.modelChanged()
    }

    /** Moves translation onto [model], taking the old engine down and decoding with the new one. A no-op when it is
     *  already chosen. */
    fun choose(model: TranslationModel) {
        // Models are compared by id, so choosing an equal model again releases nothing and
        // measures nothing.
        if (model.id == TranslationModelStore.selectedModel().id) return
        TranslationModelStore.select(model)
        // Releasing the engine and re-measuring run off the caller's thread. SupervisorJob keeps
        // one failed run from cancelling later ones.
        background.launch { applied() }
    }

    /** The same, for the AI model. A no-op when it is already chosen. */
    fun chooseAI(model: TranslationModel?) {
        if (model?.id == TranslationModelStore.selectedAIModel()?.id) return
        TranslationModelStore.selectAIModel(model)
        background.launch {
            // Only the AI engine is released here. The plain engine and the measuring step are
            // left as they are.
            runCatching { PluginHost.translate.releaseAiEngine() }
            TranslationSpeed.refresh()
        }
    }
}
