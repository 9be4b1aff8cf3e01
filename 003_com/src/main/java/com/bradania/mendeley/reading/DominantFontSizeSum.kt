/*
 * Adds two Ints; a sum past Int.MAX_VALUE wraps around silently.
 */
package com.bradania.mendeley.reading

internal val DominantFontSizeSum: (Int, Int) -> Int = { a, b -> a + b }
