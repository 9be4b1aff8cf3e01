package com.bradania.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.bradania.zotero.ui.AppPrefs
import com.bradania.mendeley.ui.WindowBounds
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import kotlin.math.min
import kotlinx.coroutines.flow.debounce

/**
 * Where the window was left, and how to open it there again.
 *
 * If none of the screens shows enough of the saved title bar, the saved position is dropped and the
 * platform places the window. The screens are read from the graphics environment; without a
 * display they come out empty.
 */
internal object WindowMemory {
  /** What the window measures before anyone has resized it. */
  val defaultSize = DpSize(1440.dp, 920.dp)

  /** How much of the title bar's width a screen must show for the saved position to be kept. */
  private const val MIN_VISIBLE = 120

  /** The share of the usable screen a first window may take. */
  private const val FIT = 0.94f

  /**
   * The bounds to restore from. The position is dropped when none of [screens] shows a substantial
   * part of the saved title bar.
   */
  fun restorable(saved: WindowBounds?, screens: List<Rectangle>): WindowBounds? {
    if (saved == null) return null
    // Without a saved corner there is no position to check, so the bounds are kept as they are.
    val x = saved.x ?: return saved
    val y = saved.y ?: return saved
    // The title bar is modelled as a 40-point strip across the saved width at the saved corner.
    val titleBar = Rectangle(x.toInt(), y.toInt(), saved.width.toInt(), 40)
    val visible = screens.any { screen ->
      val overlap = screen.intersection(titleBar)
      // A window narrower than 120 only needs its own width showing, otherwise a small window
      // could never be kept.
      !overlap.isEmpty && overlap.width >= min(MIN_VISIBLE, saved.width.toInt())
    }
    // Only the position is dropped; size and maximized flag survive so the platform places a
    // window of the remembered size.
    return if (visible) saved else saved.copy(x = null, y = null)
  }

  /**
   * What, if anything, is written down for this moment.
   *
   * A maximized or fullscreen window keeps the previous floating bounds, flagged as maximized.
   */
  fun toSave(size: DpSize, position: WindowPosition, placement: WindowPlacement, previous: WindowBounds?): WindowBounds? {
    if (placement == WindowPlacement.Maximized || placement == WindowPlacement.Fullscreen) {
      // The floating bounds from before are kept so leaving maximized returns to them; with none,
      // the default size without a position is used.
      return (previous ?: WindowBounds(null, null, defaultSize.width.value, defaultSize.height.value, false))
        .copy(maximized = true)
    }
    // A size that is not known yet (NaN) is not written; what was saved before stays.
    if (size.width.value.isNaN() || size.height.value.isNaN()) return previous
    // Any position other than an absolute one is saved without coordinates, so the next start lets
    // the platform place the window.
    val floating = position as? WindowPosition.Absolute
    return WindowBounds(floating?.x?.value, floating?.y?.value, size.width.value, size.height.value, maximized = false)
  }

  /** What a first start measures: the default, or a share of [usable] if there is less room. */
  fun firstSize(usable: Rectangle?): DpSize {
    if (usable == null || usable.width <= 0 || usable.height <= 0) return defaultSize
    // Each side is capped separately at 94 percent of the usable area; on a 1280 by 800 area that
    // gives 1203.2 by 752.
    return DpSize(min(defaultSize.width.value, usable.width * FIT).dp, min(defaultSize.height.value, usable.height * FIT).dp)
  }

  /** The usable area of the screen, or null when there is no display or it cannot be read. */
  private fun usableArea() = runCatching {
    // Headless or failing graphics give null, which makes the first size the default.
    if (GraphicsEnvironment.isHeadless()) null
    else GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
  }.getOrNull()

  /** The bounds of every screen, or none when there is no display or they cannot be read. */
  private fun screens(): List<Rectangle> = runCatching {
    if (GraphicsEnvironment.isHeadless()) emptyList()
    else GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
  }.getOrDefault(emptyList())

  /** How the window opens at this launch: its placement, where it was left or the platform default, and its size. */
  fun initialState(): Triple<WindowPlacement, WindowPosition, DpSize> {
    // Saved bounds are checked against the current screens, so a window left on a screen now gone
    // opens where the platform puts it.
    val saved = restorable(AppPrefs.windowBounds, screens())
    val placement = if (saved?.maximized == true) WindowPlacement.Maximized else WindowPlacement.Floating
    val x = saved?.x
    val y = saved?.y
    val position = if (x != null && y != null) {
      WindowPosition(x.dp, y.dp)
    } else {
      WindowPosition.PlatformDefault
    }
    // A saved size is used as is; only a first start measures the screen.
    val size = if (saved != null) DpSize(saved.width.dp, saved.height.dp) else firstSize(usableArea())
    return Triple(placement, position, size)
  }
}

/**
 * Remembers the window bounds in [AppPrefs], saving them once size, position
 * and placement have settled. Nothing is saved while the window is minimized.
 */
@OptIn(kotlinx.coroutines.FlowPreview::class)
@Composable
internal fun RememberWindowBounds(state: WindowState) {
    LaunchedEffect(state) {
        // Bundling size, position and placement into one value means a change to any of them
        // restarts the same 500 ms debounce, so a drag or resize is saved once it stops.
        snapshotFlow { Triple(state.size, state.position, state.placement) }
            .debounce(500)
            .collect { (size, position, placement) ->
                if (state.isMinimized) return@collect
                // A null from toSave means nothing is written; the stored bounds are passed in so
                // toSave can compare against them.
                WindowMemory.toSave(size, position, placement, AppPrefs.windowBounds)?.let(AppPrefs::updateWindowBounds)
            }
    }
}
