package com.bradania.mendeley.translation

/**
 * Moves that bring a linked sentence into view in a viewport.
 *
 * It works on plain boxes only: the caller reports where the sentence is and what it can see.
 */
object SentenceLinkMove {

	data class Move(val dx: Float, val dy: Float)

	/**
	 * The move that centres [visible] on [target], limited on each axis by [pageFrame] and by
	 * the content extents [contentMin] and [contentMax].
	 *
	 * [pageFrame] is the page's own bounds in the same coordinates as [visible].
	 */
	fun centring(
		target: Box,
		visible: Box,
		pageFrame: Box,
		contentMin: Move,
		contentMax: Move,
	): Move {
		val dy = axis(
			want = target.midY - visible.midY,
			keepLow = minOf(0f, pageFrame.top - visible.top),
			keepHigh = maxOf(0f, pageFrame.bottom - visible.midY),
			min = contentMin.dy, max = contentMax.dy,
		)
		val dx = axis(
			want = target.midX - visible.midX,
			keepLow = minOf(0f, pageFrame.left - visible.left),
			keepHigh = maxOf(0f, pageFrame.right - visible.midX),
			min = contentMin.dx, max = contentMax.dx,
		)

		// An axis that already holds the target does not move.
		val movedY = target.top < visible.top || target.bottom > visible.bottom
		val movedX = target.left < visible.left || target.right > visible.right
		/**
		 * A clamped move is dropped on an axis where the target already lies wholly inside
		 * visible.
		 */
		return Move(dx = if (movedX) dx else 0f, dy = if (movedY) dy else 0f)
	}

	/**
	 * Whether [target] lies inside [visible] with a margin above and below of a tenth of the
	 * viewport height, capped at [maxMargin].
	 */
	fun inView(target: Box, visible: Box, maxMargin: Float = 48f): Boolean =
		visible.holds(target, dy = minOf((visible.bottom - visible.top) * 0.1f, maxMargin))

	/**
	 * A one-unit-high target far beyond [visible], below it when [targetPage] is after
	 * [currentPage] and above it when it is before.
	 *
	 * Null when [targetPage] is [currentPage].
	 */
	fun offPage(visible: Box, targetPage: Int, currentPage: Int): Box? {
		if (targetPage == currentPage) return null
		val far = 1_000_000f
		// Both cases leave a gap of exactly far between the visible edge and the nearer edge of
		// the one-unit target.
		val top = if (targetPage > currentPage) visible.bottom + far else visible.top - far - 1f
		return Box(visible.left, top, visible.right, top + 1f)
	}

	private fun axis(want: Float, keepLow: Float, keepHigh: Float, min: Float, max: Float): Float {
		val low: Float
		val high: Float
		// An empty page interval allows no move at all.
		if (keepLow > keepHigh) {
			low = 0f; high = 0f
		} else {
			low = keepLow; high = keepHigh
		}
		// keepLow is never above zero and keepHigh never below it, so the page range always
		// includes zero.
		val bounded = want.coerceIn(low, high)
		// Both limits are widened to take in zero, so a zero move always fits even when the
		// content extents lie wholly on one side. For example, want 300 within page limits 0..200
		// gives 200, and content limits -50..150 then give 150.
		return bounded.coerceIn(minOf(min, 0f), maxOf(max, 0f))
	}

	data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
		val midX get() = (left + right) / 2
		val midY get() = (top + bottom) / 2

		fun union(other: Box) = Box(
			minOf(left, other.left), minOf(top, other.top),
			maxOf(right, other.right), maxOf(bottom, other.bottom),
		)

		/**
		 * The margin dy narrows only the vertical range. A negative dy widens it.
		 */
		fun holds(other: Box, dy: Float) =
			other.left >= left && other.right <= right &&
				other.top >= top + dy && other.bottom <= bottom - dy
	}
}
