/*
 * Calls the native core through BradaniaCore with JSON passed in and out as bytes, one test per
 * area: annotations and their sync, ink strokes, archives, reading preparation and translation
 * shares. Each test threads a document through a chain of calls, feeding each returned byte array
 * into the next. It inspects the JSON where the core decides something: pending operations, no-op
 * edits, tombstones that survive a pull, removed strokes that survive a merge, and inputs rejected
 * with null. obj and bytes are the two conversions used throughout.
 */
package com.bradania.mendeley.core

import com.bradania.mendeley.archive.ArchiveFile
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The native core through the Mendeley binding: each area the program calls. */
class BradaniaCoreTest {
    /**
     * Decodes the returned bytes with the platform default charset before parsing them as one JSON
     * object.
     */
    private fun obj(bytes: ByteArray) = JSONObject(String(bytes))
    private fun bytes(json: Any) = json.toString().toByteArray()

    /**
     * A highlight with one rectangle on page 1, from (10, 700) to (200, 688): 190 wide and 12
     * high.
     */
    private val highlight = JSONObject()
        .put("kind", "highlight").put("actorDisplayName", "me").put("text", "Hello")
        .put("color", JSONObject().put("r", 255).put("g", 212).put("b", 0))
        .put("positions", JSONArray().put(JSONObject()
            .put("top_left", JSONObject().put("x", 10).put("y", 700))
            .put("bottom_right", JSONObject().put("x", 200).put("y", 688)).put("page", 1)))

    @Test
    fun annotationIsAddedAnchoredRecolouredSyncedDeletedAndMerged() {
        // A new local annotation carries pendingOp create until it is synced, and its id is also
        // the localId of its anchor.
        var doc = BradaniaCore.annotationsAdd(BradaniaCore.annotationsEmpty("paper"), bytes(highlight))
        val row = obj(doc).getJSONArray("annotations").getJSONObject(0)
        val id = row.getString("id")
        assertEquals("create", row.getString("pendingOp"))
        assertEquals(id, JSONArray(String(BradaniaCore.annotationsAnchors(doc))).getJSONObject(0).getString("localId"))

        // Setting the colour the annotation already has must hand back byte-identical output.
        val sameColour = JSONObject().put("localId", id).put("actorDisplayName", "me").put("color", row.get("color"))
        assertContentEquals(doc, BradaniaCore.annotationsSetColor(doc, bytes(sameColour)), "a no-op returns the same bytes")
        val red = JSONObject().put("localId", id).put("actorDisplayName", "me")
            .put("color", JSONObject().put("r", 255).put("g", 0).put("b", 0))
        doc = BradaniaCore.annotationsSetColor(doc, bytes(red))
        assertEquals(255, obj(doc).getJSONArray("annotations").getJSONObject(0).getJSONObject("color").getInt("r"))

        // The create body for the server carries documentId as document_id.
        val body = obj(BradaniaCore.syncCreateBody(doc, bytes(JSONObject().put("localId", id).put("documentId", "D").put("filehash", "H"))))
        assertEquals("D", body.getString("document_id"))
        val synced = JSONObject().put("op", "markSynced").put("localId", id).put("remoteId", "remote-1")
            .put("lastModified", "2024-01-01T00:00:00.000Z")
        // syncApply returns an envelope whose doc field holds the updated document; after
        // markSynced with a remote id, nothing is left to push.
        doc = JSONObject(String(BradaniaCore.syncApply(doc, bytes(synced)))).getString("doc").toByteArray()
        assertEquals(0, JSONArray(String(BradaniaCore.syncPendingPushes(doc))).length())

        val remoteNote = JSONObject().put("id", "R2").put("type", "sticky_note").put("text", "n")
            .put("last_modified", "2024-01-02T00:00:00.000Z").put("positions", highlight.getJSONArray("positions"))
        // The remote side holds the pushed annotation, now as remote-1, and a sticky note R2
        // unknown locally; the merge matches the first to the local row and adds the second,
        // giving two.
        val remotes = JSONArray().put(body.put("id", "remote-1").put("last_modified", "2024-01-01T00:00:00.000Z")).put(remoteNote)
        val merged = obj(BradaniaCore.syncMergeRemote(doc, bytes(remotes)))
        doc = merged.getString("doc").toByteArray()
        assertEquals(2, obj(doc).getJSONArray("annotations").length())

        // Deleting locally leaves a tombstone, so planning against the same remote list asks to
        // delete remote-1.
        doc = BradaniaCore.annotationsDelete(doc, bytes(JSONObject().put("localId", id).put("actorDisplayName", "me")))
        val deletes = JSONArray(String(BradaniaCore.syncPlanDeletes(doc, bytes(remotes))))
        assertEquals("remote-1", deletes.getJSONObject(0).getJSONArray("remoteIds").getString(0))
        // Once markDeletePushed is applied the plan comes back empty, so the delete is not sent
        // twice.
        doc = JSONObject(String(BradaniaCore.syncApply(doc, bytes(JSONObject().put("op", "markDeletePushed").put("localId", id))))).getString("doc").toByteArray()
        assertEquals(0, JSONArray(String(BradaniaCore.syncPlanDeletes(doc, bytes(remotes)))).length())
        // Pulling remote-1 again must not revive it: any row with that mendeleyId must still carry
        // tombstonedAt.
        val again = obj(obj(BradaniaCore.syncMergeRemote(doc, bytes(remotes))).getString("doc").toByteArray())
        assertFalse((0 until again.getJSONArray("annotations").length()).any {
            again.getJSONArray("annotations").getJSONObject(it).let { r -> r.optString("mendeleyId") == "remote-1" && !r.has("tombstonedAt") }
        }, "a pushed delete is not brought back by the next pull")
    }

    @Test
    fun inkStrokesAreAddedRemovedAndMergedAcrossDevices() {
        // One pen stroke on page index 2 with two points, one of them with a fractional
        // coordinate.
        val stroke = JSONObject().put("pageIndex", 2).put("tool", "pen").put("color", "#ff0000ff").put("width", 2.5)
            .put("points", JSONArray().put(JSONArray().put(1.5).put(2)).put(JSONArray().put(3).put(4)))
        val empty = BradaniaCore.inkEmpty("paper")
        val mine = BradaniaCore.inkAddStroke(empty, bytes(stroke))
        // The same stroke added to the same empty document twice stands for two devices; each copy
        // gets its own id, as the merge below shows.
        val theirs = BradaniaCore.inkAddStroke(empty, bytes(stroke))
        val myId = obj(mine).getJSONArray("pdf").getJSONObject(0).getJSONArray("strokes").getJSONObject(0).getString("id")
        val removed = BradaniaCore.inkRemoveStroke(mine, bytes(JSONObject().put("strokeId", myId)))
        // Removing the only stroke leaves no page entry at all under pdf.
        assertEquals(0, obj(removed).getJSONArray("pdf").length())

        // The merge keeps their stroke and not mine: exactly one id, and it is not myId.
        val merged = obj(BradaniaCore.mergeInk(removed, theirs))
        val ids = merged.getJSONArray("pdf").getJSONObject(0).getJSONArray("strokes").let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("id") } }
        assertEquals(1, ids.size)
        assertFalse(myId in ids, "a removed stroke stays removed")
        // Merge order must not matter: both orders are compared with inkSameContent.
        val same = obj(BradaniaCore.inkSameContent(BradaniaCore.mergeInk(removed, theirs), BradaniaCore.mergeInk(theirs, removed))!!)
        assertTrue(same.getBoolean("sameContent"))
        // Bytes that are not JSON load as null instead of throwing.
        assertNull(BradaniaCore.inkLoad("not json".toByteArray()))
    }

    @Test
    fun archiveIsMadeAndAppliedToAnEmptyDocument() {
        val doc = BradaniaCore.annotationsAdd(BradaniaCore.annotationsEmpty("paper"), bytes(highlight))
        // Built from the annotations, a metadata object with a title, and an empty ink document.
        val archive = BradaniaCore.archiveMake(doc, bytes(JSONObject().put("title", "T")), BradaniaCore.inkEmpty("paper"))
        assertEquals(1, obj(archive).getJSONArray("annotations").length())
        // Applying with bindToMendeley onto an empty document restores the highlight text; a JSON
        // array in place of an archive gives null.
        val applied = BradaniaCore.archiveApply(BradaniaCore.annotationsEmpty("paper"), archive, bytes(JSONObject().put("bindToMendeley", true)))
        assertEquals("Hello", obj(assertNotNull(applied)).getJSONArray("annotations").getJSONObject(0).getString("text"))
        assertNull(BradaniaCore.archiveApply(doc, "[1]".toByteArray(), bytes(JSONObject())))
        // An ink document without strokes is no handwriting; one stroke is.
        assertFalse(ArchiveFile.header(archive).hasInk, "an archive of an empty ink document has no handwriting")
        val stroke = JSONObject().put("pageIndex", 0).put("tool", "pen").put("color", "#ff0000ff").put("width", 2)
            .put("points", JSONArray().put(JSONArray().put(1).put(2)).put(JSONArray().put(3).put(4)))
        val inked = BradaniaCore.archiveMake(doc, bytes(JSONObject().put("title", "T")), BradaniaCore.inkAddStroke(BradaniaCore.inkEmpty("paper"), bytes(stroke)))
        assertTrue(ArchiveFile.header(inked).hasInk)
    }

    @Test
    fun readingPrepareKeepsOneBlockPerRawBlockInOrder() {
        // Two paragraphs that read as one sentence across a line break must stay two blocks, with
        // their ids in order.
        val ast = JSONObject().put("contentSha1", "abc").put("blocks", JSONArray()
            .put(JSONObject().put("id", "p1").put("kind", "paragraph").put("text", "This continues"))
            .put(JSONObject().put("id", "p2").put("kind", "paragraph").put("text", "on the next line.")))
        val envelope = obj(BradaniaCore.readingPrepare(bytes(ast)))
        val blocks = envelope.getJSONArray("blocks")
        assertEquals(listOf("p1", "p2"), (0 until blocks.length()).map { blocks.getJSONObject(it).getString("id") })
        // The envelope also holds a fingerprint per block id and the AST as a JSON string.
        assertTrue(envelope.getJSONObject("blockFingerprints").has("p1"))
        assertTrue(JSONObject(envelope.getString("ast")).has("blocks"))
    }

    @Test
    fun translationShareTakesTheNewerTextPerKey() {
        // The key ignores the doubled space, so both spellings map to one entry.
        val key = BradaniaCore.shareKey("Hello  world")
        assertEquals(key, BradaniaCore.shareKey("Hello world"))
        fun share(text: String, at: String) = bytes(JSONObject().put("contentSha1", "c").put("documentId", "d")
            .put("kind", "bradania-translation").put("sourceLanguage", "en").put("targetLanguage", "de")
            .put("updatedAt", at).put("v", 1).put("entries", JSONArray().put(JSONObject()
                .put("at", at).put("key", key).put("model", "m").put("pipeline", "p").put("text", text))))
        // Two shares with one entry each for the same key; the merge keeps the text whose at is
        // later, neu.
        val merged = obj(assertNotNull(BradaniaCore.mergeShare(share("alt", "2024-01-01T00:00:00Z"), share("neu", "2024-02-01T00:00:00Z"))))
        assertEquals("neu", merged.getJSONArray("entries").getJSONObject(0).getString("text"))
        // A ULID is 26 characters long.
        assertEquals(26, BradaniaCore.ulid().length)
    }
}
