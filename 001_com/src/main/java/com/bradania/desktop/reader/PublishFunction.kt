/*
 * Wraps a DesktopSentenceLink as a no-argument function that calls its publish.
 */
package com.bradania.desktop.reader

import kotlin.jvm.internal.FunctionReferenceImpl

// Reference to DesktopSentenceLink::publish.
private class PublishFunction(link: DesktopSentenceLink) :
    FunctionReferenceImpl(0, link, DesktopSentenceLink::class.java, "publish", "publish()V", 0),
    () -> kotlin.Unit {
    /**
     * Casts the stored receiver back before each call.
     */
    override fun invoke() = (receiver as DesktopSentenceLink).publish()
}
