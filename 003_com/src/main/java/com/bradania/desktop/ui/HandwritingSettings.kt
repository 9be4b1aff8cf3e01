package com.bradania.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.handwriting.EngineStatus
import com.bradania.desktop.handwriting.HandwritingNotice
import com.bradania.desktop.handwriting.message
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.launch

/**
 * The Settings panel for In-PDF Handwriting Search: the master switch, the pages-read line, the
 * recognizer names, the current notice and the re-check button.
 *
 * Renders nothing when the running OS has no handwriting backend.
 */
@Composable
fun HandwritingSettings() {
  if (!DesktopHandwriting.onThisOs) return
  // The scope ends when the panel leaves composition, cancelling a re-check still in progress.
  val scope = rememberCoroutineScope()
  val on = AppPrefs.handwritingSearchEnabled

  // Probe only while the feature is on: off → no status call, on → keep the status line current.
  LaunchedEffect(on) {
    // Keyed on the switch, so turning it on reruns the probe, and turning it off cancels a probe
    // still running.
    if (!on) return@LaunchedEffect
    DesktopHandwriting.refreshStatus()
    DesktopHandwriting.updatePagesRead()
  }

  HorizontalDivider(Modifier.padding(vertical = 4.dp))
  SectionTitle(Strings.get("handwriting.settings.section"))
  ToggleRow(
    Strings.get("handwriting.settings.toggle"),
    Strings.get("handwriting.settings.footer"),
    checked = on,
    onChecked = DesktopHandwriting::setEnabled,
  )
  // Everything below depends on the feature being on; when off, only the divider, title and switch
  // render.
  if (!on) return

  // Pages read so far.
  Text(
    Strings.get("handwriting.settings.pages", DesktopHandwriting.pagesRead),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
  )

  // Names the text recognizers when the engine is ready and reports at least one.
  val status = DesktopHandwriting.status
  // Only a Ready status with a non-empty recognizer list shows the line; an empty list is treated
  // like no status, so no "recognizers:" line with nothing after it.
  val burned = (status as? EngineStatus.Ready)?.textRecognizers?.takeIf { it.isNotEmpty() }
  if (burned != null) {
    Text(
      Strings.get("handwriting.settings.recognizers", burned.joinToString(", ") { it.name }),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
      modifier = Modifier.testTag("handwriting-recognizers"),
    )
  }

  // One line for the current notice, if there is one.
  val notice = HandwritingNotice.of(status, DesktopHandwriting.choice(status))
  notice?.let {
    Text(
      message(it),
      style = MaterialTheme.typography.bodySmall,
      modifier = Modifier.testTag("handwriting-notice"),
    )
  }
  // A re-check is offered for any notice except a failure.
  val retryable = notice != null && notice !is HandwritingNotice.Failed
  if (retryable) {
    OutlinedButton(
      onClick = {
        scope.launch {
          // The status is refreshed before catching up, so the catch-up works from the fresh
          // status; both run in order inside one coroutine tied to this panel.
          DesktopHandwriting.refreshStatus(forceRefresh = true)
          DesktopHandwriting.catchUp()
        }
      }
    ) {
      Text(Strings.get("handwriting.settings.now"))
    }
  }
}
