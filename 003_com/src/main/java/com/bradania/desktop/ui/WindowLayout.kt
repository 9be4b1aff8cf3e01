package com.bradania.desktop.ui

import kotlin.math.abs

/**
 * Where the window's panes go.
 *
 * Pure arithmetic, so it can be judged without a display. Everything is measured in
 * density-independent points, which the Compose density turns into physical pixels.
 */
internal object WindowLayout {
  /** The narrowest workspace that still shows both panes side by side. */
  const val TWO_PANES_MIN_WIDTH_DP = 900f

  /** The shortest workspace that still shows both panes stacked. */
  const val STACKED_PANES_MIN_HEIGHT_DP = 720f

  /** The shortest a pane can be when the panes are stacked. */
  const val PANE_MIN_HEIGHT_DP = 240f

  /** The narrowest a pane can go. */
  const val PANE_MIN_WIDTH_DP = 320f

  /** Without this much room the work is too small and the file list goes. */
  const val COMPACT_MAX_WIDTH_DP = 720f

  /** The split used when no other can be honoured. */
  const val DEFAULT_PANE_FRACTION = 0.5f

  /** The floor for a pane along [direction]: its width side by side, its height stacked. */
  fun paneMinDp(direction: SplitDirection): Float = direction.shared(PANE_MIN_WIDTH_DP, PANE_MIN_HEIGHT_DP)

  /** A window whose height is at least this many times its width counts as portrait. */
  const val PORTRAIT_RATIO = 1.2f

  /** Narrower than [COMPACT_MAX_WIDTH_DP]. */
  fun isCompact(windowWidthDp: Float): Boolean = windowWidthDp < COMPACT_MAX_WIDTH_DP

  /** Tall for its width; a window with no width is never portrait. */
  fun isPortrait(widthDp: Float, heightDp: Float): Boolean = widthDp > 0f && heightDp >= widthDp * PORTRAIT_RATIO

  /** The direction the panes run in, from what was asked for and, for [SplitPreference.AUTO], the window's shape. */
  fun splitDirection(preference: SplitPreference, widthDp: Float, heightDp: Float): SplitDirection = when (preference) {
    SplitPreference.SIDE_BY_SIDE -> SplitDirection.SIDE_BY_SIDE
    SplitPreference.STACKED -> SplitDirection.STACKED
    // Auto stacks only for a portrait window, at least 1.2 times as tall as wide; a square window
    // goes side by side.
    SplitPreference.AUTO -> if (isPortrait(widthDp, heightDp)) SplitDirection.STACKED else SplitDirection.SIDE_BY_SIDE
  }

  /** Whether the workspace has room for both panes in [direction]. */
  fun showsBothPanes(workspaceWidthDp: Float, workspaceHeightDp: Float, direction: SplitDirection): Boolean = when (direction) {
    SplitDirection.SIDE_BY_SIDE -> workspaceWidthDp >= TWO_PANES_MIN_WIDTH_DP
    // Stacked panes also need the width of one pane, so a tall but very narrow workspace shows one
    // pane.
    SplitDirection.STACKED -> workspaceHeightDp >= STACKED_PANES_MIN_HEIGHT_DP && workspaceWidthDp >= PANE_MIN_WIDTH_DP
  }

  /**
   * [fraction] of [available], restricted to where both panes keep their floor.
   *
   * When [available] cannot cover both floors, the result is an even split.
   */
  fun clampFraction(fraction: Float, available: Float, minFirst: Float, minSecond: Float): Float {
    // A non-positive space, or one too small for both floors, has no valid range, so the even
    // split is returned before any division.
    if (available <= 0f || available < minFirst + minSecond) return DEFAULT_PANE_FRACTION
    // A NaN or an infinity cannot be placed: fall back to an even split.
    val wanted = if (abs(fraction) <= Float.MAX_VALUE) fraction else DEFAULT_PANE_FRACTION
    // The bounds are the first floor's share and one minus the second's; with 1000 available and
    // floors 320 and 240 the fraction stays within 0.32 to 0.76.
    return wanted.coerceIn(minFirst / available, 1f - minSecond / available)
  }
}
