/*
 * Carries one highlight through the native core and back. It is added to an empty annotation
 * document for an attachment, turned into a Zotero annotation item body, wrapped as a server
 * listing, decoded into local form and merged into a fresh empty document. The assertions fix the
 * shape at each step, chiefly the change of page numbering between the local and Zotero forms.
 */
package com.bradania.zotero.core

import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals

/** The native core through the Zotero binding: a highlight as a Zotero annotation item, there and back. */
class ZoteroAnnotationWireTest {
    /**
     * The core calls here take JSON as bytes; toByteArray encodes them as UTF-8.
     */
    private fun bytes(json: Any) = json.toString().toByteArray()

    @Test
    fun aLocalHighlightBecomesAZoteroItemAndComesBackOnAnotherMachine() {
        val highlight = JSONObject().put("kind", "highlight").put("actorDisplayName", "me").put("text", "Hello")
            .put("color", JSONObject().put("r", 255).put("g", 212).put("b", 0))
            .put("positions", JSONArray().put(JSONObject().put("page", 1)
                .put("top_left", JSONObject().put("x", 10).put("y", 700))
                .put("bottom_right", JSONObject().put("x", 200).put("y", 688))))
        val doc = BradaniaCore.annotationsAdd(BradaniaCore.annotationsEmpty("ATTKEY12"), bytes(highlight))
        // The core assigns the row's id, so it is read back to name the local row in the create
        // body.
        val id = JSONObject(String(doc)).getJSONArray("annotations").getJSONObject(0).getString("id")

        val item = JSONObject(String(BradaniaCore.syncCreateBody(doc, bytes(JSONObject().put("localId", id).put("documentId", "ATTKEY12")))))
        assertEquals("annotation", item.getString("itemType"))
        assertEquals("ATTKEY12", item.getString("parentItem"))
        // Local page 1 becomes pageIndex 0. annotationPosition is itself a JSON string inside the
        // item and has to be parsed a second time.
        assertEquals(0, JSONObject(item.getString("annotationPosition")).getInt("pageIndex"), "the position is a JSON string, pages from 0")

        // The item is copied and given a key and a version, the fields a server listing carries
        // for each item.
        val listing = JSONArray().put(JSONObject().put("key", "ABCD2345").put("version", 3)
            .put("data", JSONObject(item.toString()).put("key", "ABCD2345").put("dateModified", "2024-01-01T00:00:00Z")))
        val remotes = BradaniaCore.zoteroAnnotationsDecode(bytes(listing))
        // Decoding goes back to 1-based pages: pageIndex 0 returns as page 1.
        assertEquals(1, JSONArray(String(remotes)).getJSONObject(0).getJSONArray("positions").getJSONObject(0).getInt("page"))

        // The merge returns an object whose doc field holds the merged document as a JSON string.
        val merged = JSONObject(String(BradaniaCore.syncMergeRemote(BradaniaCore.annotationsEmpty("ATTKEY12"), remotes)))
        val rows = JSONObject(merged.getString("doc")).getJSONArray("annotations")
        assertEquals(1, rows.length())
        assertEquals("Hello", rows.getJSONObject(0).getString("text"))
    }
}
