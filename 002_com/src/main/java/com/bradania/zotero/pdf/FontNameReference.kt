package com.bradania.zotero.pdf

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to CorePageGlyphs.fontName on the given receiver.
internal class FontNameReference(receiver: Any) : FunctionReferenceImpl(1, receiver, com.bradania.zotero.core.CorePageGlyphs::class.java, "fontName", "fontName(I)Ljava/lang/String;", 0), Function1<Int, String> { override fun invoke(p1: Int): String = p1.let(com.bradania.zotero.core.CorePageGlyphs::class.java.cast(receiver)::fontName) }
