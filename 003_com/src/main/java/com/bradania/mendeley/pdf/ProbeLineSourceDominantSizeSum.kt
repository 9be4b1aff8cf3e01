/*
 * Private singleton that returns the sum of its two Int arguments.
 */
package com.bradania.mendeley.pdf

private object DominantSizeSum : (Int, Int) -> Int {
    override fun invoke(first: Int, second: Int) = first + second
}
