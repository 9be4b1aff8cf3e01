/*
 * Wraps containerRoot() on a StudentHandoffDesktop as a no-argument function returning File or
 * null.
 */
package com.bradania.desktop.handoff

import java.io.File

private class ContainerRootRef(private val receiver: StudentHandoffDesktop) :
    () -> File? {
    override fun invoke(): File? = receiver.containerRoot()
}
