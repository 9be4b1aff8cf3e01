/*
 * Passed as onAttachmentCreated; relays each attachment key to steps.attachmentCreated.
 */
package com.bradania.desktop.library

internal class AttachmentCreatedCallback(private val steps: ZoteroPdfAdd.AddSteps) : (String) -> Unit {
    override fun invoke(key: String) = steps.attachmentCreated(key)
}
