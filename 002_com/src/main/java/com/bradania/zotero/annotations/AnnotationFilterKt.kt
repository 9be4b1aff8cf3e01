/*
 * Splits a packed RGB int into its red, green and blue bytes.
 */
@file:JvmName("AnnotationFilterKt")

package com.bradania.zotero.annotations

import kotlin.Triple

fun rgbTriple(rgb: Int): Triple<Int, Int, Int> = Triple((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF)
