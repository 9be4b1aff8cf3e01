/*
 * Draws the read-aloud control bar for a ReadingReadAloud holder and a plain notice styled to
 * match it. The bar reads the play state and rate from the holder's controller at composition.
 * Each button forwards to one of the holder's methods; the bar itself changes no playback state.
 * The bar also writes its focus back to the holder's barFocused flag. The speed menu keeps only
 * its own open flag and passes the chosen rate to changeRate.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FastForward
import androidx.compose.material.icons.outlined.FastRewind
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.help.IconTip
import com.bradania.mendeley.reading.ReadAloudController

/**
 * The Read Aloud bar: paragraph/sentence navigation, play/pause, the speed menu and stop, followed
 * by a divider. Shows nothing while there is no [ReadAloudController].
 */
@Composable
fun ReadAloudBar(readAloud: ReadingReadAloud) {
    // The early return skips the row and the divider alike, so nothing at all is drawn until a
    // controller exists.
    val controller = readAloud.controller ?: return
    // Any state other than PLAYING counts as not playing here, so it shows the resume icon and
    // label and dims the waveform mark.
    val playing = controller.state == ReadAloudController.State.PLAYING
    // hasFocus is true while this row or any button inside it holds focus, so barFocused tracks
    // whether keyboard focus is anywhere in the bar.
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(MaterialTheme.colorScheme.surface)
            .onFocusChanged { readAloud.barFocused = it.hasFocus }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // a static waveform mark, dimmed while not playing
        Icon(
            Icons.Outlined.GraphicEq, contentDescription = null,
            Modifier.padding(end = 6.dp).size(18.dp),
            tint = MaterialTheme.colorScheme.primary
                .copy(alpha = if (playing) 1f else 0.5f),
        )
        // This spacer and the matching one below split the leftover width equally, which keeps the
        // five navigation buttons centred between the waveform mark and the speed and stop
        // controls.
        Box(Modifier.weight(1f))
        BarIcon(Icons.Outlined.SkipPrevious, Strings.get("reading.readAloud.previousParagraph")) {
            readAloud.previousParagraph()
        }
        BarIcon(Icons.Outlined.FastRewind, Strings.get("reading.readAloud.previousSentence")) {
            readAloud.previousSentence()
        }
        // One button serves both directions. While playing it shows Pause with the pause label,
        // otherwise PlayArrow with the resume label, and either way it calls togglePause.
        BarIcon(
            if (playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
            Strings.get(if (playing) "reading.readAloud.pause" else "reading.readAloud.resume"),
            prominent = true,
            action = KeyAction.READING_READ_ALOUD,
        ) {
            readAloud.togglePause()
        }
        BarIcon(Icons.Outlined.FastForward, Strings.get("reading.readAloud.nextSentence")) {
            readAloud.nextSentence()
        }
        BarIcon(Icons.Outlined.SkipNext, Strings.get("reading.readAloud.nextParagraph")) {
            readAloud.nextParagraph()
        }
        Box(Modifier.weight(1f))
        // The rate is read from the controller on each recomposition, so the button text and the
        // checked radio follow the controller's current value.
        SpeedMenu(readAloud, controller.rate)
        // The stop button passes the READING_ESCAPE key action to its tooltip, as play/pause does
        // with READING_READ_ALOUD.
        BarIcon(
            Icons.Outlined.Close,
            Strings.get("reading.readAloud.stop"),
            action = KeyAction.READING_ESCAPE,
        ) {
            readAloud.stop()
        }
    }
    // The divider sits outside the Row, so it spans the width below the bar rather than taking a
    // slot in it.
    HorizontalDivider()
}

/**
 * Every bar button keeps a 34dp hit area. A prominent button only grows its icon from 20dp to 24dp
 * and switches its tint from onSurfaceVariant to primary. The label serves as both the tooltip
 * text and the icon's content description.
 */
@Composable
private fun BarIcon(
    icon: ImageVector, label: String,
    action: KeyAction? = null, prominent: Boolean = false, onClick: () -> Unit,
) {
    IconTip(label, action) {
        IconButton(onClick, Modifier.size(34.dp)) {
            Icon(
                icon, contentDescription = label,
                Modifier.size(if (prominent) 24.dp else 20.dp),
                tint = if (prominent) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The speed control: a button showing the current rate that opens a menu of the fixed rate
 * choices. The button's semantics carry both the label and the current speed.
 */
@Composable
private fun SpeedMenu(readAloud: ReadingReadAloud, rate: Float) {
    // The open flag is local to this composable; it is cleared on dismiss or when a choice is
    // picked.
    var open by remember { mutableStateOf(false) }
    val label = Strings.get("reading.readAloud.speed")
    val value = ReadingReadAloud.rateText(rate)
    Box {
        IconTip(label) {
            TextButton(
                onClick = { open = true },
                modifier = Modifier.widthIn(min = 52.dp).height(32.dp)
                    .semantics {
                        // The label and the formatted rate are set as separate semantics, so
                        // accessibility services get the control's name and its current speed
                        // apart.
                        contentDescription = label; stateDescription = value
                    },
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                Text(
                    value,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // Placing the menu in the same Box as the button anchors the dropdown to the button.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(
                label,
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleSmall,
            )
            // A radio is checked only when a choice equals the rate exactly as a Float. If the
            // rate is not one of RATE_CHOICES, no radio is checked. Clicking a choice closes the
            // menu before calling changeRate.
            ReadAloudController.RATE_CHOICES.forEach { choice ->
                DropdownMenuItem(
                    text = { Text(ReadingReadAloud.rateText(choice)) },
                    onClick = { open = false; readAloud.changeRate(choice) },
                    leadingIcon = {
                        RadioButton(selected = choice == rate, onClick = null)
                    },
                )
            }
        }
    }
}

/** A full-width message styled like the bar, followed by a divider. */
@Composable
fun ReadAloudNotice(text: String) {
    // Uses the bar's surface colour and a divider but no fixed height, so longer text can wrap
    // over several lines.
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    HorizontalDivider()
}
