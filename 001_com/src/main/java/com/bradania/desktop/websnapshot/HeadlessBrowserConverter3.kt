/*
 * Wraps the companion's openInDefaultBrowser as a (File) -> Boolean function value, passing each
 * file straight through and returning its result.
 */
package com.bradania.desktop.websnapshot

import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HeadlessBrowserConverter3(receiver: Any) : FunctionReferenceImpl(
  /* arity = */ 1,
  /* receiver = */
  receiver,
  /* owner = */
  HeadlessBrowserConverter.Companion::class.java,
  /* name = */
  "openInDefaultBrowser",
  /* descriptor = */
  "openInDefaultBrowser(Ljava/io/File;)Z",
  /* checkCasts = */
  0
), (File) -> Boolean {
  override operator fun invoke(p0: File): Boolean {
    // A receiver other than that companion fails this cast.
    return (this.receiver as HeadlessBrowserConverter.Companion).openInDefaultBrowser(p0)
  }
}
