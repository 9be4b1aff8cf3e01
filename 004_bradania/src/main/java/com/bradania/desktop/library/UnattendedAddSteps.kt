package com.bradania.desktop.library

import com.bradania.zotero.sync.PendingAddStore
import com.bradania.zotero.zotero.ZoteroClient
import kotlin.jvm.internal.Ref

/** Captures the persisted-progress keys (and the WebDAV stage) off the
 *  `createDocumentFromPdf` checkpoints into a mutable [Ref.ObjectRef]`<Pending?>`.
 *  `resolved` keeps the interface's default behaviour. */
internal class UnattendedAddSteps(private val record: Ref.ObjectRef<PendingAddStore.Pending?>) : ZoteroPdfAdd.AddSteps {
    /**
     * Starts a fresh Pending, discarding any earlier attachment key or stage.
     */
    override fun itemCreated(key: String) { record.element = PendingAddStore.Pending(key, null) }
    /**
     * If itemCreated has not run yet, element is null and the attachment key is dropped.
     */
    override fun attachmentCreated(key: String) { record.element = record.element?.copy(attachmentKey = key) }
    override fun stage(wire: String) {
        // Unrecognised wire values parse to null and leave the record unchanged.
        val parsed = ZoteroClient.PdfAddStage.of(wire)
        // Only WebDAV stages are recorded on the pending row.
        if (parsed != null && parsed.isWebDav) record.element = record.element?.copy(stage = wire)
    }
}
