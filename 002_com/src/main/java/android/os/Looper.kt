/*
 * Keeps a single shared Looper, exposed as mainLooper; the private constructor prevents any
 * others.
 */
package android.os

class Looper private constructor() { companion object { private val main = Looper(); @JvmStatic val mainLooper: Looper get() = main } }
