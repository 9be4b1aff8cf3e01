package com.bradania.desktop.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.workspace.OpenPaper
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the companion waits between checks of the open document. */
const val FOLLOW_INTERVAL_MILLIS = 1_500L

/** Minimum width for the status text to sit inline in the status row. */
private val STATUS_ROOM = 420.dp

/**
 * The companion side of a paper: shows the paper's file as a preview or as a note,
 * following changes to it on disk.
 */
@Composable
fun CompanionPane(paper: OpenPaper, onFocus: () -> Unit, modifier: Modifier = Modifier) {
  val file = paper.file
  // Keyed on the file, so a new file acquires a new document and the old one is disposed by the
  // effect below.
  val document = remember(file) {
    CompanionDocuments.acquire(paper.file).apply {
      // A document without a reading position starts at the paper's requested page.
      if (scrollAnchor == 0 && scrollOffset == 0) scrollAnchor = paper.initialPage ?: 0
      if (this is NoteDocument) {
        // Reading a Markdown note opens it in the outline view.
        if (paper.view?.reading == true && isMarkdown) view = NoteDocument.View.OUTLINE
      }
    }
  }
  // Each acquire is paired with one dispose when the document leaves composition or the file
  // changes.
  DisposableEffect(document) { onDispose { CompanionDocuments.release(document) } }

  // Watch the file for external change: poll, then wait, for as long as the document is shown.
  LaunchedEffect(document) {
    // The loop ends only when the effect is cancelled, which happens when the document changes or
    // the pane leaves composition.
    while (true) {
      when (document) {
        is DocumentPreview -> document.poll()
        is NoteDocument -> document.poll()
      }
      // The delay comes after the poll, so the first check runs as soon as the document is shown.
      delay(FOLLOW_INTERVAL_MILLIS)
    }
  }

  // A press anywhere in the pane reports focus.
  val currentOnFocus by rememberUpdatedState(onFocus)
  Column(
    modifier = modifier
      .background(MaterialTheme.colorScheme.surface)
      .pointerInput(Unit) {
        awaitEachGesture {
          // requireUnconsumed = false lets a press that a child already consumed, such as a button
          // or text field, still report focus.
          awaitFirstDown(requireUnconsumed = false)
          currentOnFocus()
        }
      },
  ) {
    // Remount the content per document.
    key(document) {
      when (document) {
        is DocumentPreview -> DocumentPreviewPane(document)
        is NoteDocument -> NotePane(document)
      }
    }
  }
}

/**
 * One status line atop a companion. With enough width the status text sits inline; when
 * narrow, the icon carries the status as a tooltip and a problem gets its own line below.
 */
@Composable
internal fun CompanionStatusRow(
  icon: ImageVector,
  status: String,
  isProblem: Boolean,
  file: File,
  openLabelKey: String,
  trailing: @Composable () -> Unit = {},
) {
  BoxWithConstraints {
    // Decided from the constraints given to this row, not the window, so a split pane can go
    // narrow while the window is wide.
    val wide = maxWidth >= STATUS_ROOM
    val iconMark: @Composable () -> Unit = {
      Icon(icon, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Column {
      Row(
        modifier = Modifier.fillMaxWidth()
          .background(MaterialTheme.colorScheme.surfaceContainerLow)
          .padding(start = 12.dp, end = 4.dp)
          .heightIn(min = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Narrow: the status moves into the icon's tooltip.
        if (wide || status.isEmpty()) iconMark() else IconTip(status) { iconMark() }
        if (wide) {
          Text(
            status,
            Modifier.weight(1f),
            color = if (isProblem) MaterialTheme.colorScheme.error
              else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
          )
        } else {
          // The spacer takes the text's weight so the trailing content and the open button stay at
          // the right end.
          Box(Modifier.weight(1f))
        }
        trailing()
        OpenInAppButton(file, openLabelKey)
      }
      // Narrow and failed: the reason gets its own line below the bar.
      if (!wide && isProblem && status.isNotEmpty()) {
        Text(
          status,
          Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(start = 12.dp, end = 12.dp, bottom = 6.dp),
          color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
  // The divider sits outside the BoxWithConstraints, so it spans below both the bar and any
  // problem line.
  HorizontalDivider()
}

/** Opens the file in its external app, when one is available. */
@Composable
internal fun OpenInAppButton(file: File, labelKey: String) {
  // Where no external app can open files, the button is left out entirely rather than disabled.
  if (!CompanionChooser.canOpenInApp) return
  TextButton(
    onClick = { CompanionDocuments.scope.launch(Dispatchers.IO) { CompanionChooser.openInApp(file) } },
  ) {
    Icon(
      Icons.AutoMirrored.Outlined.OpenInNew,
      null,
      Modifier.size(16.dp),
    )
    // The label stays on one line.
    Text(
      Strings[labelKey],
      Modifier.padding(start = 6.dp),
      maxLines = 1,
    )
  }
}

/** A state with no document to show and a reason why. */
@Composable
internal fun CompanionProblem(message: String, file: File, openLabelKey: String) {
  Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
    Column(
      Modifier.widthIn(max = 420.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        message,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
      )
      OpenInAppButton(file, openLabelKey)
    }
  }
}

/** Icon for note documents. */
internal val noteIcon: ImageVector get() = Icons.Outlined.EditNote

/** Status text for a modification time: time only for today, date and time otherwise. */
internal fun updatedLabel(millis: Long): String {
  val zone = ZoneId.systemDefault()
  val at = Instant.ofEpochMilli(millis).atZone(zone)
  // Today is judged in the system zone, the same zone used to convert the modification time.
  val formatter = if (at.toLocalDate() == LocalDate.now()) {
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
  } else {
    DateTimeFormatter
      .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
  }
  // The formatter takes the app's language rather than the system locale, so the date matches the
  // surrounding text.
  return Strings.get("companion.updated", formatter.withLocale(Strings.locale).format(at))
}

/** Icon for word-processor documents. */
internal val wordIcon: ImageVector get() = Icons.Outlined.Description

/**
 * A composable lambda value that emits no UI; callers invoke CompanionPane().
 */
val CompanionPane: @Composable () -> Unit = {
}
