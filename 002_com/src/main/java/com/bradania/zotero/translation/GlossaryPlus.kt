/*
 * Adds two Int values through a function reference; overflow wraps around.
 */
package com.bradania.zotero.translation

internal val glossaryPlus: (Int, Int) -> Int = Int::plus
