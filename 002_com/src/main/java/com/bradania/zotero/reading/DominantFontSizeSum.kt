/*
 * A function object that adds two Ints, shaped for fold or reduce.
 */
package com.bradania.zotero.reading

internal object DominantFontSizeSum : (Int, Int) -> Int {
    override fun invoke(acc: Int, element: Int): Int = acc + element
}
