/*
 * Builds the translation part of Settings and a dialog that can show it on its own.
 * TranslationSettings stacks an optional AI link, the model section, two toggles and the
 * target-language section. TranslationModelSection reads one TranslationModelDownload and shows
 * exactly one branch for its state. Its buttons call start, cancel or removeAsync on that same
 * object. SpeedRows appears only once the model is installed and turns the speed notice and the
 * current tier into notes with measure buttons. modelSize formats every byte count shown, and
 * TranslationSettingsDialog switches between this page and AISettings with one remembered flag.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bradania.desktop.auth.browse
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.desktop.translation.TranslationEngines
import com.bradania.desktop.translation.TranslationModelEvents
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.desktop.translation.TranslationPrefs
import com.bradania.desktop.translation.TranslationSpeed
import com.bradania.desktop.translation.TranslationTier
import com.bradania.desktop.translation.TranslationTiers
import com.bradania.desktop.translation.shared
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeySettings
import com.bradania.mendeley.translation.TranslationModel
import com.bradania.mendeley.translation.TranslationModelDownload

import java.util.Locale

/**
 * The translation part of Settings: an optional link to the AI settings, the model section, the
 * prefetch and sharing toggles and the target language section.
 */
@Composable
fun TranslationSettings(
    download: TranslationModelDownload = TranslationModelDownload.shared,
    onOpenAISettings: (() -> Unit)? = null,
    ownKey: OwnKeySettings? = OwnKey.live,
) {
    // The link is shown only when there is somewhere to go and the AI settings are offered.
    if (onOpenAISettings != null && ownKey?.isOffered == true) {
        // ownKey cannot be null here, because the check above compared ownKey?.isOffered with
        // true, which fails on null.
        AISettingsLinkRow(onOpenAISettings, ownKey)
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    }
    TranslationModelSection(download)
    // On a slow machine without an own key the prefetch toggle is disabled and says why.
    val offered = TranslationTiers.current == TranslationTier.ON_SCREEN &&
        !ReadingTranslationGate.ownKeyActive()
    // The arguments are title, optional subtitle, checked value, change handler and enabled. When
    // offered is true, the slow-speed text appears as the subtitle and the toggle is disabled. For
    // example, tier ON_SCREEN with no own key gives a disabled row, while tier FULL gives an
    // enabled row with no subtitle. The checked value comes from ReadingTranslationGate rather
    // than from TranslationPrefs, but changes are written through TranslationPrefs.
    ToggleRow(
        Strings.get("settings.translation.prefetch.open"),
        if (offered) Strings.get("settings.translation.speed.slow") else null,
        ReadingTranslationGate.prefetchesOpenDocument(),
        TranslationPrefs::updatePrefetchOpenDocument,
        enabled = !offered,
    )
    // No enabled argument is passed, so this toggle does not depend on the tier or the own key.
    ToggleRow(
        Strings.get("settings.translation.share.toggle"),
        Strings.get("settings.translation.share.footer"),
        TranslationPrefs.sharesToLibrary,
        TranslationPrefs::updateSharesToLibrary,
    )
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    TranslationTargetSection()
}

/**
 * Shows where the model download stands, with exactly one branch per pass. The when takes the
 * first true case, so a missing AVX2 CPU hides everything below it, then low memory, then the
 * download states. An Installed state skips both hardware checks.
 */
@Composable
fun TranslationModelSection(download: TranslationModelDownload) {
    // Re-read the download state whenever the section is shown.
    LaunchedEffect(download) { download.refresh() }
    // model and state are copied into locals on each recomposition, so the branches below can
    // smart-cast state to each subtype and read fields such as done and total.
    val model = download.model
    val state = download.state
    // confirmRemove opens the removal dialog below. removeFailed adds an error note under the
    // Installed branch. Both survive recomposition but are lost when the section leaves the
    // screen.
    var confirmRemove by remember { mutableStateOf(false) }
    var removeFailed by remember { mutableStateOf(false) }

    SectionTitle(Strings.get("settings.translation.model.title"))

    // A CPU without AVX2 or too little memory only gets a note, unless the model is already
    // installed.
    val supported = TranslationEngines.cpuSupportsAvx2 || state is TranslationModelDownload.State.Installed
    // For example, if eligible(model) is false but the state is Installed, memoryOkay is true, so
    // the installed model and its delete button still show.
    val memoryOkay = TranslationModelStore.eligible(model) || state is TranslationModelDownload.State.Installed
    when {
        !supported -> Note(Strings.get("settings.translation.unsupported.cpu"))
        !memoryOkay -> Note(Strings.get("settings.translation.unsupported.memory"))
        state is TranslationModelDownload.State.Absent -> {
            // start is also the action behind the Resume button in the Paused and Failed branches.
            Button(onClick = download::start) {
                Text(
                    Strings.get(
                        "settings.translation.model.download",
                        modelSize(model.approximateBytes),
                    ),
                )
            }
            Note(Strings.get("settings.translation.model.download.detail"))
        }
        state is TranslationModelDownload.State.Downloading -> {
            Progress(state.done, state.total)
            Note(
                Strings.get(
                    "settings.translation.model.progress",
                    modelSize(state.done),
                    modelSize(state.total),
                ),
            )
            // This button cancels the download and is labelled as a pause. The Paused branch then
            // calls start again to continue.
            OutlinedButton(onClick = download::cancel) {
                Text(Strings.get("settings.translation.model.pause"))
            }
        }
        state is TranslationModelDownload.State.Paused -> {
            Progress(state.done, state.total)
            Note(
                Strings.get(
                    "settings.translation.model.paused",
                    modelSize(state.done),
                    modelSize(state.total),
                ),
            )
            Button(onClick = download::start) {
                Text(Strings.get("settings.translation.model.resume"))
            }
        }
        // While verifying there is no button, so the user cannot start, cancel or remove the model
        // until the state moves on.
        state is TranslationModelDownload.State.Verifying -> {
            Progress(state.done, state.total)
            Note(Strings.get("settings.translation.model.verifying"))
        }
        state is TranslationModelDownload.State.Failed -> {
            Note(fetchFailure(state), error = true)
            // A corrupt file starts over; any other failure with bytes on disk resumes.
            val resumable = state.reason != TranslationModelDownload.Reason.CORRUPT && state.done > 0
            Button(onClick = download::start) {
                Text(
                    if (resumable) Strings.get("settings.translation.model.resume")
                    else Strings.get(
                        "settings.translation.model.download",
                        modelSize(model.approximateBytes),
                    ),
                )
            }
        }
        state is TranslationModelDownload.State.Installed -> {
            Note(Strings.get("settings.translation.model.installed"))
            // SpeedRows is reached only from this branch, so speed notes never appear before the
            // model is installed.
            SpeedRows()
            // Disabled while a removal is already running.
            OutlinedButton(
                onClick = { confirmRemove = true },
                enabled = !download.removing,
            ) {
                Text(Strings.get("settings.translation.model.delete"))
            }
            if (removeFailed) {
                Note(Strings.get("settings.translation.model.delete.failed"), error = true)
            }
        }
    }

    // runCatching swallows any failure to open the browser, so a failed click does nothing
    // visible.
    LicenseLink { runCatching { browse("https://downloads.example/models/translation/LICENSE") } }

    if (confirmRemove) {
        // Confirming closes the dialog and clears removeFailed before calling removeAsync, so an
        // earlier error does not stay on screen while a new removal runs. The callback sets
        // removeFailed only when removed is false. Cancelling or dismissing just closes the
        // dialog.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    removeFailed = false
                    download.removeAsync { removed -> removeFailed = !removed }
                }) {
                    Text(Strings.get("settings.translation.model.delete.confirm"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) {
                    Text(Strings.get("settings.translation.model.delete.cancel"))
                }
            },
            text = { Text(Strings.get("settings.translation.model.delete.message")) },
        )
    }
}

/**
 * The measured speed of this computer and the engine's notice, each with a button to measure again.
 */
@Composable
private fun SpeedRows() {
    // noticeKey gives a string key or null. Null skips this block. Every notice except the
    // measuring one is drawn in the error colour.
    TranslationSpeed.noticeKey()?.let { notice ->
        Note(Strings.get(notice), error = notice != NOTICE_MEASURING)
        // Only the engine-stopped and measure-failed notices get a retry button. A failure inside
        // startMeasuring is swallowed by runCatching.
        if (
            notice == NOTICE_ENGINE_STOPPED ||
            notice == NOTICE_MEASURE_FAILED
        ) {
            TextButton(
                onClick = {
                    runCatching { TranslationSpeed.startMeasuring(false) }
                },
            ) { Text(Strings.get("settings.translation.speed.measure.stopped")) }
        }
    }
    // On a null key, the Elvis return leaves the function after any notice above is drawn, with no
    // tier note and no measure-again button. For example, UNSUPPORTED with reason MEMORY returns
    // early, while UNSUPPORTED with a reason outside the set shows the too-slow note in the error
    // colour.
    val key = when (TranslationTiers.current) {
        TranslationTier.FULL -> "settings.translation.speed.fast"
        TranslationTier.ON_SCREEN -> "settings.translation.speed.slow"
        TranslationTier.UNSUPPORTED ->
            if (TranslationTiers.reason in EXPLAINED_BY_THE_ENGINE) null
            else "settings.translation.speed.too_slow"
        TranslationTier.UNMEASURED -> null
    } ?: return
    Note(Strings.get(key), error = TranslationTiers.current == TranslationTier.UNSUPPORTED)
    // Measuring again goes through TranslationModelEvents.remeasure, not the startMeasuring call
    // used by the retry button above.
    TextButton(
        onClick = {
            runCatching { TranslationModelEvents.remeasure() }
        },
    ) { Text(Strings.get("settings.translation.speed.measure.again")) }
}

/**
 * These keys are compared with the value of TranslationSpeed.noticeKey(), so they must match its
 * keys exactly.
 */
private const val NOTICE_MEASURING = "settings.translation.speed.measuring"
private const val NOTICE_ENGINE_STOPPED = "settings.translation.engine.stopped"
private const val NOTICE_MEASURE_FAILED = "settings.translation.speed.failed"

/** Reasons for an unsupported tier that get no speed note of their own. */
private val EXPLAINED_BY_THE_ENGINE = setOf(
    TranslationTiers.Reason.CPU,
    TranslationTiers.Reason.MEMORY,
    TranslationTiers.Reason.ENGINE_STOPPED,
)

/**
 * The when is used as an expression, so it must cover every Reason and needs a new message for
 * each new reason. Only SPACE fills its text with sizes: the needed and available byte counts.
 */
@Composable
internal fun fetchFailure(state: TranslationModelDownload.State.Failed): String = when (state.reason) {
    TranslationModelDownload.Reason.NETWORK -> Strings.get("settings.translation.model.failed")
    TranslationModelDownload.Reason.CORRUPT -> Strings.get("settings.translation.model.corrupt")
    TranslationModelDownload.Reason.SPACE -> Strings.get(
        "settings.translation.model.space", modelSize(state.needed), modelSize(state.available),
    )
    TranslationModelDownload.Reason.DISK -> Strings.get("settings.translation.model.disk")
}

/**
 * Worked numbers: done 250 of total 1000 gives 0.25, total 0 gives 0, and done past total is
 * clamped to 1. The lambda form lets the bar read these values when it draws.
 */
@Composable
private fun Progress(done: Long, total: Long) {
    LinearProgressIndicator(
        progress = { if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f },
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
    )
}

/**
 * Error notes use the theme's error colour. All other notes use onSurfaceVariant.
 */
@Composable
private fun Note(text: String, error: Boolean = false) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The whole row is the click target. The text's weight of 1 pushes the icon to the far end, and
 * the icon has no content description because the text already labels the row.
 */
@Composable
private fun LicenseLink(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            Strings.get("settings.translation.model.license"),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Icon(
            Icons.Outlined.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A decimal size: GB with one decimal, MB and KB rounded to whole numbers. */
internal fun modelSize(bytes: Long, locale: Locale = Strings.locale): String {
    // Both helpers format with the given locale, so the decimal separator follows it: 1.2 becomes
    // "1,2" under a German locale.
    fun one(value: Double) = "%.1f".format(locale, value)
    fun up(value: Double) = "%.0f".format(locale, value)
    // Units are decimal powers of 1000. Worked cases: 1_234_567_890 gives "1.2 GB", 850_000_000
    // gives "850 MB", and 999_999 gives "1000 KB" because 999.999 rounds up. Zero or negative
    // counts fall to the KB branch.
    return when {
        bytes >= 1_000_000_000 -> "${one(bytes / 1e9)} GB"
        bytes >= 1_000_000 -> "${up(bytes / 1e6)} MB"
        else -> "${up(bytes / 1e3)} KB"
    }
}

/** Asks before a translation setting change that means translating again. */
@Composable
fun TranslationRedoConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // onConfirm does not also call onDismiss, so the caller must close the dialog after
    // confirming. A dismiss request and the cancel button both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(Strings.get("settings.translation.reprocess.confirm")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(Strings.get("settings.translation.reprocess.cancel")) }
        },
        text = { Text(Strings.get("settings.translation.reprocess.message")) },
    )
}

// Translation settings in their own dialog, with the AI settings as a second page.
@Composable
fun TranslationSettingsDialog(onDismiss: () -> Unit, ownKey: OwnKeySettings? = OwnKey.live) {
    // The flag is remembered in this composition only, so reopening the dialog starts on the
    // translation page.
    var showsAI by remember { mutableStateOf(false) }
    // Turning off the platform default width lets the Surface size itself. widthIn caps the space
    // first, and fillMaxWidth then takes 90% of it. A 1000dp window gives 0.9 × 640 = 576dp, and a
    // 600dp window gives 540dp. Height follows the same steps with a 700dp cap.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth(0.9f)
                .heightIn(max = 700.dp)
                .fillMaxHeight(0.9f),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 2.dp,
        ) {
            Column {
                // Only the page scrolls; the divider and the Done row stay in place.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The back button appears only on the AI page and returns to the translation
                    // page by clearing the flag.
                    if (showsAI) {
                        TextButton(
                            onClick = { showsAI = false },
                            contentPadding = PaddingValues(start = 4.dp, end = 12.dp),
                        ) { Text("‹ ${Strings.get("settings.section.translation")}") }
                    }
                    Text(
                        if (showsAI) Strings.get("settings.section.ai")
                        else Strings.get("settings.section.translation"),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    if (showsAI) {
                        AISettings(ownKey)
                    } else {
                        // Passing a handler here is what lets TranslationSettings show its AI
                        // link, provided ownKey is offered.
                        TranslationSettings(onOpenAISettings = { showsAI = true }, ownKey = ownKey)
                    }
                }
                HorizontalDivider()
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Done closes the dialog from either page without first returning to the
                    // translation page.
                    TextButton(onClick = onDismiss) { Text(Strings.get("settings.done")) }
                }
            }
        }
    }
}
