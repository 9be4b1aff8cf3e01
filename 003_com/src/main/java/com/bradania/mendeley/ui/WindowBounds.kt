package com.bradania.mendeley.ui

/** Persisted window position, size and maximized state; x/y are null when
 * unknown. [encode] and [parse] round-trip it as a comma-separated string. */
internal data class WindowBounds(
	val x: Float?,
	val y: Float?,
	val width: Float,
	val height: Float,
	val maximized: Boolean,
) {
	/**
	 * A null coordinate encodes as an empty field, for example ",,800.0,600.0,false", which parse
	 * turns back into a null.
	 */
	fun encode(): String = listOf(x ?: "", y ?: "", width, height, maximized).joinToString(",")

	companion object {
		// Null when the string is malformed or the size is not positive.
		fun parse(raw: String): WindowBounds? = runCatching {
			// Fewer than five fields throws IndexOutOfBounds, and that is caught as null; extra
			// fields are ignored.
			val p = raw.split(",")
			WindowBounds(
				x = p[0].toFloatOrNull(),
				y = p[1].toFloatOrNull(),
				width = p[2].toFloat(),
				height = p[3].toFloat(),
				maximized = p[4].toBooleanStrict(),
			)
		}.getOrNull()?.takeIf { it.width > 0f && it.height > 0f }
	}
}
