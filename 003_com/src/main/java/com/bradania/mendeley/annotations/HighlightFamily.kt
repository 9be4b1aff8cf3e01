package com.bradania.mendeley.annotations

/**
 * The eight highlight colour families, each as an opaque 24-bit RGB value.
 */
enum class HighlightFamily(val rgb: Int) {
    /**
     * YELLOW matches the sidecar fallback color once made opaque, 0xFFFFE600.
     */
    YELLOW(0xFFE600),
    GREEN(0xBFE4BB),
    RED(0xF44336),
    BLUE(0x64B5F6),
    PINK(0xEC407A),
    PURPLE(0xCE93D8),
    ORANGE(0xFFB74D),
    GREY(0xBDBDBD);

    /** Fully opaque ARGB. */
    val argb: Int get() = (0xFF shl 24) or rgb
}
