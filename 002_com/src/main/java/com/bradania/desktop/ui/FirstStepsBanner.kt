/*
 * Shows a dismissible getting-started checklist banner, but only when the checklist rules say it
 * should appear given the welcome, terms and sign-in state. FirstStepsBanner asks
 * FirstStepsChecklist to turn the stored progress into either a current step or a finished state.
 * It records each newly shown state, then draws a header with a title, an optional count and a
 * close button. StepRow then draws the current step's title and its own trailing control; the
 * reading step's button opens a library document or falls back to the sample.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.ui.help.IconTip
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.ZoteroClient

/**
 * The "Getting started" checklist at the top of the library column.
 * Visibility and progress are decided by [FirstStepsChecklist].
 */
@Composable
fun FirstStepsBanner(
    library: DesktopLibrary,
    onOpenInReadingMode: (ZoteroClient.RemoteDocument) -> Unit,
    onOpenSample: () -> Unit,
) {
    // Sign-in is passed as a boolean taken from whether the library has a non-null signed-in
    // account id.
    val shows = FirstStepsChecklist.showsNow(
        AppPrefs.welcomeDone, AppPrefs.termsAccepted, library.signedInAccountId != null,
    )
    // Returning here also skips the LaunchedEffect below, so noteDisplayed is never called while
    // the banner is hidden.
    if (!shows) return

    val step = FirstStepsChecklist.Rule.display(FirstStepsChecklist.progress)
    // Keyed on step, the effect runs once for each distinct display value. Recompositions with the
    // same value do not report the display again, while a change of step reports the new one.
    LaunchedEffect(step) { FirstStepsChecklist.noteDisplayed(step) }

    val tint = MaterialTheme.colorScheme.primary
    // The first padding is the outer margin, so the tinted rounded background is drawn inside it.
    // The second padding insets the content within that background, so swapping their order would
    // change what gets tinted.
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 12.dp, top = 6.dp, end = 4.dp)
            .background(tint.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
            .padding(start = 10.dp, top = 2.dp, bottom = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.CheckCircle, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = tint,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                Strings.get("library.checklist.title"),
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge,
            )
            // The count label appears only for a current step; the finished state shows just the
            // title.
            if (step is FirstStepsChecklist.Display.Current) {
                Spacer(Modifier.width(8.dp))
                Text(
                    FirstStepsChecklist.countLabel(step),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.weight(1f))
            IconTip(Strings.get("common.close")) {
                // dismiss receives the current step, or null when the checklist shows as done.
                IconButton(
                    onClick = {
                        val s = (step as? FirstStepsChecklist.Display.Current)?.step
                        FirstStepsChecklist.dismiss(s)
                    },
                ) {
                    Icon(
                        Icons.Default.Close, contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
        // Both branches indent by 26dp, which is the 18dp icon plus the 8dp spacer, so the body
        // text lines up under the title.
        when (step) {
            is FirstStepsChecklist.Display.Current -> StepRow(
                step.step, library, onOpenInReadingMode, onOpenSample,
            )
            FirstStepsChecklist.Display.Done -> Text(
                Strings.get("library.checklist.done"),
                modifier = Modifier.padding(start = 26.dp, end = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun StepRow(
    step: FirstStepsChecklist.Step,
    library: DesktopLibrary,
    onOpenInReadingMode: (ZoteroClient.RemoteDocument) -> Unit,
    onOpenSample: () -> Unit,
) {
    // This when is an expression over the Step enum, so adding a step fails to compile until it
    // gets a title key here.
    val titleKey = when (step) {
        FirstStepsChecklist.Step.PAPERS -> "library.checklist.papers.title"
        FirstStepsChecklist.Step.PDFS -> "library.checklist.pdfs.title"
        FirstStepsChecklist.Step.READING -> "library.checklist.reading.title"
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 26.dp, end = 8.dp)
            .heightIn(min = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            Strings.get(titleKey), modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.width(8.dp))
        // Each step gets its own trailing control: a progress label for papers, nothing for PDFs,
        // and a button for reading.
        when (step) {
            FirstStepsChecklist.Step.PAPERS -> Text(
                FirstStepsChecklist.papersLabel(FirstStepsChecklist.progress),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // PDFS shows no trailing control, only its title.
            FirstStepsChecklist.Step.PDFS -> Unit
            // noteTapped is recorded before the target is chosen, so it happens on both the
            // document path and the sample path. A null id from readingTarget, or an id with no
            // matching entry in library.documents, both lead to onOpenSample.
            FirstStepsChecklist.Step.READING -> Button(
                onClick = {
                    FirstStepsChecklist.noteTapped(step)
                    // Open the suggested document if it is in the library, otherwise the sample
                    val target = FirstStepsChecklist.readingTarget()?.let { id ->
                        library.documents.firstOrNull { it.id == id }
                    }
                    if (target != null) onOpenInReadingMode(target) else onOpenSample()
                },
                modifier = Modifier.heightIn(min = 28.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
            ) { Text(Strings.get("library.checklist.reading.cta")) }
        }
    }
}
