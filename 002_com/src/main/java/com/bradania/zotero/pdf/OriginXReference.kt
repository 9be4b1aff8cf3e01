package com.bradania.zotero.pdf

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to CorePageGlyphs.originX on the given receiver.
internal class OriginXReference(receiver: Any) : FunctionReferenceImpl(1, receiver, com.bradania.zotero.core.CorePageGlyphs::class.java, "originX", "originX(I)D", 0), Function1<Int, Double> { override fun invoke(p1: Int): Double = p1.let(com.bradania.zotero.core.CorePageGlyphs::class.java.cast(receiver)::originX) }
