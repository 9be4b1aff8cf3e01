/*
 * Exposes the companion's suspending pdfiumPageCount as a suspend (File) -> Int value, so that
 * page counting can be passed around as a function.
 */
package com.bradania.desktop.websnapshot

import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HeadlessBrowserConverter4(receiver: Any) : FunctionReferenceImpl(
  /* arity = */ 2,
  /* receiver = */
  receiver,
  /* owner = */
  HeadlessBrowserConverter.Companion::class.java,
  /* name = */
  "pdfiumPageCount",
  /* descriptor = */
  "pdfiumPageCount(Ljava/io/File;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
  /* checkCasts = */
  0
), suspend (File) -> Int {
  override suspend operator fun invoke(p0: File): Int {
    // Suspends until the companion's count completes, then returns that number unchanged.
    return (this.receiver as HeadlessBrowserConverter.Companion).pdfiumPageCount(p0)
  }
}
