/*
 * Holds the reader toolbar's icon and label content as prebuilt composable lambdas, so callers can
 * pass the same instance into button and menu slots instead of building a new lambda at each call
 * site. Most entries draw an Icon whose content description is a localized string, and the text
 * entries draw a localized Text. Nothing here keeps state, and the lambdas may be invoked in any
 * order and any number of times.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.HighlightAlt
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bradania.desktop.i18n.Strings

/**
 * Because this is an object, its vals are created once on first access and then shared by every
 * caller.
 */
internal object `ComposableSingletons$ReaderToolbarKt` {
  /**
   * The label is looked up through Strings.get inside the lambda, so the lookup runs each time the
   * content is composed rather than once when the object is initialized.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = Strings.get("common.close"))
  }

  internal val moreIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.MoreHoriz, contentDescription = Strings.get("reader.toolbar.more"))
  }

  internal val customizeText: @Composable () -> Unit = { Text(Strings.get("reader.toolbar.customize")) }

  /**
   * A null content description marks this icon as decorative, so accessibility services skip it,
   * and any accessible label has to come from the surrounding control.
   */
  internal val tuneIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Tune, contentDescription = null) }

  internal val pdfModeText: @Composable () -> Unit = { Text(Strings.get("reader.mode.pdf")) }

  internal val readingModeText: @Composable () -> Unit = { Text(Strings.get("reader.mode.reading")) }

  /**
   * zoomOutIcon and zoomInIcon form a pair, and both take their labels from the reader.zoom keys.
   */
  internal val zoomOutIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Remove, contentDescription = Strings.get("reader.zoom.out"))
  }

  internal val zoomInIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = Strings.get("reader.zoom.in"))
  }

  internal val noteIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.StickyNote2, contentDescription = Strings.get("reader.tool.note"))
  }

  internal val areaIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.HighlightAlt, contentDescription = Strings.get("reader.tool.area"))
  }

  internal val textIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.TextFields, contentDescription = Strings.get("reader.tool.text"))
  }

  internal val imageIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.AddPhotoAlternate, contentDescription = Strings.get("reader.tool.image"))
  }

  internal val markerIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Brush, contentDescription = Strings.get("reader.tool.marker"))
  }

  internal val penIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Draw, contentDescription = Strings.get("reader.tool.pen"))
  }

  // EraserIcon is defined in InkTools.kt
  internal val eraserIcon: @Composable () -> Unit = {
    Icon(imageVector = EraserIcon, contentDescription = Strings.get("reader.tool.eraser"))
  }

  /**
   * Undo and redo use auto-mirrored vectors, which flip horizontally in right-to-left layouts.
   */
  internal val undoIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.Undo, contentDescription = Strings.get("reader.undo"))
  }

  internal val redoIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.Redo, contentDescription = Strings.get("reader.redo"))
  }

  internal val findIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Search, contentDescription = Strings.get("reader.find"))
  }

  /**
   * The RowScope receiver lets this lambda fill content slots typed as RowScope, such as a
   * Material button's content, which the plain no-receiver entries do not fit directly.
   */
  internal val goText: @Composable RowScope.() -> Unit = { Text(Strings.get("reader.goto.go")) }

  /**
   * Like the other icons, sync gets its accessible name from a localized key, here reader.sync.
   */
  internal val syncIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Sync, contentDescription = Strings.get("reader.sync"))
  }
}
