/*
 * Adapts a StudentHandoffDesktop into a no-argument function that calls its labels() on every
 * invocation.
 */
package com.bradania.desktop.handoff

import com.bradania.zotero.handoff.StudentHandoffImporter

private class LabelsRef(private val receiver: StudentHandoffDesktop) :
    () -> StudentHandoffImporter.Labels {
    override fun invoke(): StudentHandoffImporter.Labels = receiver.labels()
}
