/*
 * Draws the page-colour setting: a row of preset swatches plus one custom swatch, and a slider
 * dialog for choosing a custom colour. PageColorPicker owns only the open/closed flag of the
 * dialog; the chosen colour lives with the caller, arrives as current and leaves through onChoose.
 * Presets report themselves directly, while the custom swatch opens PageColorSlidersDialog, whose
 * packed RGB result is wrapped by PageColor.fromRgb before it reaches the caller. Each swatch goes
 * through PageColorSwatch, and each colour channel in the dialog goes through ChannelSlider. The
 * touch flag switches spacing and padding throughout.
 */
package com.bradania.zotero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Width and height of one swatch disc. */
private val SWATCH = 32.dp

/** The sweep behind the custom swatch. Red appears at both ends so the seam
 *  of the sweep is invisible. */
private val HUES = listOf(
  Color.Red,
  Color.Yellow,
  Color.Green,
  Color.Cyan,
  Color.Blue,
  Color.Magenta,
  Color.Red,
)

/**
 * The PDF-page colour row: a title, one swatch per preset plus a custom one,
 * and two footer lines. Choosing the custom swatch opens the slider dialog.
 *
 * @param touch Touch layout: extra top padding and no gap between the
 *   column's rows.
 */
@Composable
fun PageColorPicker(
  current: PageColor,
  words: PageColorWords,
  touch: Boolean,
  onChoose: (PageColor) -> Unit,
) {
  // Whether the custom colour dialog is open.
  var customOpen by rememberSaveable { mutableStateOf(false) }

  // In touch layout the rows are stacked with no gap and spaced by their own top paddings;
  // otherwise the column spaces them 8 dp apart and the rows get no extra padding.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .then(if (touch) Modifier.padding(top = 10.dp) else Modifier),
    verticalArrangement = if (touch) Arrangement.Top else Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(words.title, style = MaterialTheme.typography.bodyLarge)
    Row(
      modifier = if (touch) Modifier.padding(top = 8.dp) else Modifier,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // A preset counts as selected only when it equals current, so which swatch is ticked depends
      // on PageColor's equality.
      for (preset in PageColor.PRESETS) {
        // Each test tag is built from the preset's analyticsWord, so presets need distinct words
        // to be told apart in tests.
        PageColorSwatch(
          name = words.name(preset.kind),
          selected = current == preset,
          role = Role.RadioButton,
          tag = "settings.page_color.${preset.analyticsWord}",
          touch = touch,
          onClick = { onChoose(preset) },
        ) {
          // The preset fill is a plain 32 dp disc in the preset's ARGB colour.
          Box(Modifier.size(SWATCH).background(Color(preset.argb), CircleShape))
        }
      }
      // The custom swatch acts as a button rather than a radio button, because clicking it opens
      // the dialog instead of choosing a colour; it shows as selected whenever current is custom.
      PageColorSwatch(
        name = words.name(PageColor.Kind.CUSTOM),
        selected = current.isCustom,
        role = Role.Button,
        tag = "settings.page_color.custom",
        touch = touch,
        onClick = { customOpen = true },
      ) {
        // The hue sweep always fills the disc, so the custom swatch is recognisable even before a
        // custom colour exists.
        Box(
          Modifier.size(SWATCH).background(Brush.sweepGradient(HUES), CircleShape),
          contentAlignment = Alignment.Center,
        ) {
          // An inset disc shows the current custom colour on top of the sweep.
          if (current.isCustom) {
            // At 32 − 8 = 24 dp, the inset leaves a 4 dp ring of the sweep visible around the
            // chosen colour.
            Box(Modifier.size(SWATCH - 8.dp).background(Color(current.argb), CircleShape))
          }
        }
      }
    }
    // Two footer lines: what the swatches do to a page, then the readability note.
    Column(
      modifier = if (touch) Modifier.padding(top = 6.dp) else Modifier,
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      Text(
        words.footer,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
      Text(
        words.readable,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }

  // The dialog is composed only while customOpen is true, so its slider state is created fresh
  // each time it opens.
  if (customOpen) {
    // Seeding with current.rgb means a preset's colour becomes the starting point when the current
    // colour is not custom.
    PageColorSlidersDialog(
      initial = current.rgb,
      words = words,
      touch = touch,
      onDismiss = { customOpen = false },
      onChoose = { rgb ->
        onChoose(PageColor.fromRgb(rgb))
        customOpen = false
      },
    )
  }
}

/** One selectable swatch with its name underneath. */
@Composable
private fun PageColorSwatch(
  name: String,
  selected: Boolean,
  role: Role,
  tag: String,
  touch: Boolean,
  onClick: () -> Unit,
  fill: @Composable () -> Unit,
) {
  // The remaining selection styling comes from the theme: the outline for the border, primary for
  // the check, and onSurface against onSurfaceVariant for the name.
  val colors = MaterialTheme.colorScheme
  // The touch tile is not clipped to a rounded shape.
  val tile = (if (touch) {
    // The padding comes after selectable, so the 4 dp margin is part of the clickable area; the
    // tile is at most 72 dp wide.
    Modifier
      .widthIn(max = 72.dp)
      .selectable(selected = selected, role = role, onClick = onClick)
      .testTag(tag)
      .padding(vertical = 4.dp)
  } else {
    // Clipping before selectable keeps the press indication inside 8 dp rounded corners; the tile
    // width stays between 56 and 80 dp.
    Modifier
      .widthIn(min = 56.dp, max = 80.dp)
      .clip(RoundedCornerShape(8.dp))
      .selectable(selected = selected, role = role, onClick = onClick)
      .testTag(tag)
      .padding(4.dp)
  })
  Column(
    modifier = tile,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // This outer box is not clipped, so the check icon can hang past the disc's edge.
    Box(contentAlignment = Alignment.TopStart) {
      // Clipping to a circle keeps any fill inside the disc, and the faint outline keeps pale
      // colours visible against the surface.
      Box(
        Modifier
          .clip(CircleShape)
          .border(1.dp, colors.outline.copy(alpha = 0.45f), CircleShape),
      ) { fill() }
      // The icon is anchored to the bottom-right and shifted 4 dp outward; having no content
      // description, it leaves the selected state to the selectable semantics.
      if (selected) {
        // Check mark on the swatch's bottom-right corner, on a white disc.
        Icon(
          imageVector = Icons.Filled.CheckCircle,
          contentDescription = null,
          modifier = Modifier
            .align(Alignment.BottomEnd)
            .offset(x = 4.dp, y = 4.dp)
            .size(16.dp)
            .background(Color.White, CircleShape),
          tint = colors.primary,
        )
      }
    }
    // Names that are too long for the tile width are cut to one line with an ellipsis.
    Text(
      text = name,
      modifier = Modifier.padding(top = 4.dp),
      color = if (selected) colors.onSurface else colors.onSurfaceVariant,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = MaterialTheme.typography.labelSmall,
    )
  }
}

/**
 * Three RGB sliders and a sample of the resulting page colour. Cancel closes
 * the dialog without choosing; OK passes the slider colour to [onChoose].
 */
@Composable
fun PageColorSlidersDialog(
  initial: Int,
  words: PageColorWords,
  touch: Boolean,
  onDismiss: () -> Unit,
  onChoose: (Int) -> Unit,
) {
  // The packed initial colour is split into its three channels, which seed the sliders.
  val (r0, g0, b0) = PageColor.channels(initial)
  // remember, not rememberSaveable, is used here, so after a configuration change the reopened
  // dialog restarts from initial rather than from the slider positions.
  var red by remember { mutableIntStateOf(r0) }
  var green by remember { mutableIntStateOf(g0) }
  var blue by remember { mutableIntStateOf(b0) }

  // draft is recomputed on every recomposition from the three slider values, so the sample and OK
  // always use the latest positions.
  val draft = PageColor.rgbOf(red, green, blue)
  // The sample is filled with the colour after it passes through PageColor.fromRgb, the same
  // wrapping the picker applies to the confirmed value.
  val paper = PageColor.fromRgb(draft)

  // Both Cancel and a dismiss request such as a tap outside call onDismiss; only OK calls
  // onChoose, and it passes the draft as it stands when clicked.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = { onChoose(draft) }) { Text(words.ok) } },
    dismissButton = { TextButton(onClick = onDismiss) { Text(words.cancel) } },
    title = { Text(words.title) },
    text = {
      Column(
        // The touch layout takes its natural width; elsewhere the column is 320 dp.
        modifier = if (touch) Modifier else Modifier.width(320.dp),
        verticalArrangement = if (touch) Arrangement.Top else Arrangement.spacedBy(4.dp),
      ) {
        // The sample box is tagged so tests can find the preview of the draft colour.
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(paper.argb))
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
            .testTag("settings.page_color.custom.sample"),
          contentAlignment = Alignment.Center,
        ) {
          // Sample text, always black, on the chosen page colour.
          Text("Aa", color = Color.Black, style = MaterialTheme.typography.headlineSmall)
        }
        // The touch column has no arrangement spacing, so this spacer separates the sample from
        // the first slider.
        if (touch) Spacer(Modifier.height(8.dp))
        // Each slider writes straight into its own state, which recomposes the draft, the sample
        // and the number readout together.
        ChannelSlider("R", red) { red = it }
        ChannelSlider("G", green) { green = it }
        ChannelSlider("B", blue) { blue = it }
        Text(
          words.readable,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    },
  )
}

/**
 * One labelled slider for a single 0–255 channel, with its value shown as a number on the right.
 */
@Composable
private fun ChannelSlider(label: String, value: Int, onChange: (Int) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    Text(label, modifier = Modifier.width(20.dp), style = MaterialTheme.typography.labelLarge)
    // The float position is rounded and clamped, so dragging to 127.6 reports 128, and an
    // out-of-range value could never reach the state.
    Slider(
      value = value.toFloat(),
      onValueChange = { onChange(it.roundToInt().coerceIn(0, 255)) },
      modifier = Modifier
        .weight(1f)
        .testTag("settings.page_color.custom.$label"),
      valueRange = 0f..255f,
    )
    // A monospace font at a fixed 36 dp width keeps the slider from shifting as the value goes
    // from one digit to three.
    Text(
      value.toString(),
      modifier = Modifier.width(36.dp).padding(start = 6.dp),
      style = MaterialTheme.typography.labelMedium,
      fontFamily = FontFamily.Monospace,
    )
  }
}
