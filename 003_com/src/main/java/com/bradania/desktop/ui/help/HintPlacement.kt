package com.bradania.desktop.ui.help

/**
 * Where a positioned hint card landed relative to its target. Published from the position
 * provider so the card's pointing arrow can track the target's center even when the card had to
 * slide to stay on screen.
 *
 * @property above the card sits above the target (otherwise below it)
 * @property arrowX the arrow tip's x, in card-local pixels
 */
internal data class HintPlacement(val above: Boolean, val arrowX: Float)
