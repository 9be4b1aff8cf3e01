package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.AIEngine
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.OwnKeySettings
import com.bradania.zotero.ai.OwnKeySetupModel
import com.bradania.zotero.ai.rememberOwnKeySetupModel
import com.bradania.mendeley.translation.TranslationModelDownload
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

/**
 * The AI settings pane: the engine choice (on this device or your own
 * key), the model-for-AI choice when the on-device engine is selected,
 * and the consent dialog when the setup model raises a warning.
 */
@Composable
fun AISettings(settings: OwnKeySettings? = OwnKey.live, models: TranslationModelRows = TranslationModelRows.app) {
    // Not offered → the pane shows nothing.
    if (settings == null || !settings.isOffered) return

    // The clipboard reader is wrapped in remember so the same function reference is passed on
    // every recomposition, rather than a new one each time.
    val form = rememberOwnKeySetupModel(settings, Strings.locale, remember { ::systemClipboardText })

    AIEngineSection(form)

    // The model choice only matters for the on-device engine.
    if (form.engine == AIEngine.THIS_DEVICE) {
        AIModelSection(models)
    }

    // A pending warning mounts the consent dialog over the section.
    if (form.warning != null) {
        // The dialog stays mounted until agree or dismissWarning clears the warning; it gets its
        // configuration from the setup model.
        OwnKeyConsentDialog(form.mainlandConfig, onProceed = form::agree, onCancel = form::dismissWarning)
    }
}

/**
 * The link row the Settings list carries: a title, the name of the
 * currently active engine and a chevron; tapping it calls [onOpen].
 */
@Composable
fun AISettingsLinkRow(onOpen: () -> Unit, settings: OwnKeySettings? = OwnKey.live) {
    // Same gate as the pane itself: not offered → no entry.
    if (settings == null || !settings.isOffered) return
    // Anything other than OWN_KEY is labelled as this device, so an engine added later would show
    // the on-device name until it gets its own case.
    val engine = if (settings.activeEngine() == AIEngine.OWN_KEY) {
        Strings.get("ai.engine.ownKey")
    } else {
        Strings.get("ai.engine.thisDevice")
    }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(Strings.get("ai.engine.header"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(engine, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The engine section: a radio row per engine, a footnote that follows
 * the selection, and the own-key rows when bring-your-own is chosen.
 */
@Composable
fun AIEngineSection(form: OwnKeySetupModel) {
    SectionTitle(Strings.get("ai.engine.header"))

    Column(modifier = Modifier.fillMaxWidth()) {
        listOf(
            AIEngine.THIS_DEVICE to "ai.engine.thisDevice",
            AIEngine.OWN_KEY to "ai.engine.ownKey",
        ).forEach { (engine, labelKey) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { form.chooseEngine(engine) }
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = form.engine == engine,
                    onClick = { form.chooseEngine(engine) },
                )
                Text(Strings.get(labelKey), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
    // The footnote depends on the selected engine and on whether the
    // on-device engine can run here.
    OwnKeyFootnote(Strings.get(engineFooterKey(form.engine, DesktopOnDeviceAI.runsHere())))

    // The own-key rows follow the form's current engine, so switching back to this device removes
    // them right away.
    if (form.engine == AIEngine.OWN_KEY) {
        OwnKeyRows(form)
    }
}

/**
 * The AI model section: "same model as translation" or one of the other
 * offered models, with notes on the choice and the download rows of the
 * picked model.
 */
@Composable
fun AIModelSection(models: TranslationModelRows = TranslationModelRows.app) {
    // Nowhere to choose → the section is absent.
    if (!models.offersAChoice()) return
    val rows = models.offered()
    val translation = models.selected()
    // A null here is the "same model as translation" choice, so the first radio row is selected
    // exactly when this is null.
    val ai = models.aiSelected()            // null = same-as-Translation

    SectionTitle(Strings.get("ai.model.header"))
    Row(
        modifier = Modifier.fillMaxWidth().clickable { models.chooseAI(null) }.padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = ai == null, onClick = { models.chooseAI(null) })
        Text(Strings.get("ai.model.same", translation.displayName), style = MaterialTheme.typography.bodyLarge)
    }
    // Every offered model except the translation one gets its own row.
    rows.filter { it.id != translation.id }.forEach { row ->
        val isChosen = ai?.id == row.id
        // Only a finished install counts as holding the model; any other download state, in
        // progress or failed, shows the row as not held.
        val holding = models.download(row).state is TranslationModelDownload.State.Installed
        ModelChoiceRow(row, isChosen, holding, { models.chooseAI(row) })
    }
    ModelNote(Strings.get("ai.model.detail"))
    // Notes and download rows appear only for an explicitly picked model; with "same as
    // translation" nothing follows the detail note.
    ai?.let { selectedAI ->
        if (!models.holdsTogether(translation, selectedAI)) {
            ModelNote(Strings.get("ai.model.swap"))
        }
        val aiDownload = models.download(selectedAI)
        // The pending note stays up until the picked model's download reaches Installed, so it
        // also shows while that download is in progress.
        if (aiDownload.state !is TranslationModelDownload.State.Installed) {
            ModelNote(Strings.get("ai.model.pending"))
        }
        ModelDownloadRows(
            model = selectedAI,
            download = aiDownload,
            isChooserPending = false,
            labels = ModelRowLabels.ai,
            models = models,
        )
    }
}

/**
 * The string key of the engine footnote: the own-key note, or for the
 * on-device engine either the device note or, when it can't run here,
 * the incapable note.
 */
fun engineFooterKey(engine: AIEngine, runsHere: Boolean): String = when {
    // Order matters: the own-key case is checked first, so the incapable note only ever appears
    // for the on-device engine, whatever runsHere says.
    engine == AIEngine.OWN_KEY -> "ai.engine.footer.ownKey"
    !runsHere -> "ai.engine.footer.incapable"
    else -> "ai.engine.footer.device"
}

/**
 * The system clipboard as plain text, or null when nothing readable is
 * there; any clipboard failure reads as null rather than throwing.
 */
internal fun systemClipboardText(): String? = runCatching {
    // Reading the clipboard can throw when it is busy, owned by another process, or holds no text
    // flavor; runCatching turns all of these into null, and a non-String result also reads as
    // null.
    Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
}.getOrNull()
