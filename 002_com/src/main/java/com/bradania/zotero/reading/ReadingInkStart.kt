package com.bradania.zotero.reading

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDeviceRecord
import org.json.JSONArray
import org.json.JSONObject

object ReadingInkStart {

    /**
     * What a stroke starts with: the wire [identityJson], plus the [basisJson] written
     * when a fresh bucket is started.
     */
    class Start(
        val identityJson: String,
        val basisJson: String?,
        // The same basis, phrased as an `InkDeviceRecord` basis account.
        val deviceBasisJson: String? = null,
    )

    /**
     * The wire identity, plus [fullIdentityJson] when the policy stripped an ordinal or
     * card name from the original identity.
     */
    class Wire(val identityJson: String, val fullIdentityJson: String?)

    /** Asks the identity policy for the wire form; on any failure the identity is used unchanged. */
    fun wire(
        identityJson: String,
        policy: (ByteArray) -> ByteArray = { BradaniaCore.inkIdentityPolicy(it) },
    ): Wire {
        val request = JSONObject()
            .put("function", "wireForm")
            .put("identity", identityJson)
        val response = runCatching {
            JSONObject(String(policy(request.toString().toByteArray(Charsets.UTF_8)), Charsets.UTF_8))
        }.getOrNull() ?: return Wire(identityJson, null)
        // A wireForm that is absent or not a string is treated like a failed call, so the identity
        // passes through unchanged.
        val wire = response.opt("wireForm") as? String ?: return Wire(identityJson, null)
        val strippedFromFullIdentity = response.optBoolean("hasOrdinal") ||
            response.optBoolean("namesCard")
        // The full identity is kept only when the policy removed an ordinal or card name and the
        // input was not already stripped. Otherwise there is nothing extra to carry.
        val full = if (strippedFromFullIdentity && !response.optBoolean("isStripped")) identityJson else null
        return Wire(wire, full)
    }

    /** The text the basis anchor is spoken over; a card has none. */
    fun anchorText(item: ReadingItem): String? {
        if (isCard(item)) return null
        item.inkBasis?.lineJoinText?.let { return it }
        return item.text
    }

    /** A figure card or an equation block. */
    fun isCard(item: ReadingItem): Boolean =
        item.isFigureCard() || item.type == "equation"

    /** The written basis for the item, or null when the core fails or returns none. */
    fun basis(
        item: ReadingItem,
        paper: ReadingInkPaper,
        fullIdentityJson: String?,
        core: (ByteArray) -> ByteArray = { BradaniaCore.inkWrittenBasis(it) },
    ): String? {
        val request = JSONObject()
            .put("blockID", item.sourceBlockId)
            .put("page", item.sourcePage)
            .put("lastPage", paper.lastPage(item.sourceBlockId) ?: item.sourcePage)
            .put("documentTexts", JSONArray(paper.texts))
        // Cards send no text, because they have no anchor.
        anchorText(item)?.let { request.put("text", it) }
        paper.kind(item.sourceBlockId)?.let { request.put("kind", it) }
        fullIdentityJson?.let { request.put("fullIdentity", it) }
        val response = runCatching {
            JSONObject(String(core(request.toString().toByteArray(Charsets.UTF_8)), Charsets.UTF_8))
        }.getOrNull() ?: return null
        // A failed or missing basis leaves the note without one.
        return response.opt("basis") as? String
    }

    /**
     * Builds the start for an ink note: the wire identity always, the written basis and
     * its device-record form only when a bucket is started.
     */
    fun of(
        item: ReadingItem,
        paper: ReadingInkPaper?,
        startsBucket: Boolean,
        policy: (ByteArray) -> ByteArray = { BradaniaCore.inkIdentityPolicy(it) },
        core: (ByteArray) -> ByteArray = { BradaniaCore.inkWrittenBasis(it) },
    ): Start {
        val w = wire(item.inkIdentityJson, policy)
        // Without a paper there is nothing to write a basis from, so the basis stays null even
        // when a bucket starts.
        val b = if (startsBucket && paper != null) basis(item, paper, w.fullIdentityJson, core) else null
        // The device record is still built when the basis is null, so a started bucket always
        // carries a record, with a null HMAC in that case.
        val d = if (!startsBucket) null else InkDeviceRecord.Basis.written(
            wireBasisJson = b,
            text = anchorText(item),
            blockID = item.sourceBlockId.ifEmpty { null },
            kind = paper?.kind(item.sourceBlockId),
            page = item.sourcePage,
            lastPage = paper?.lastPage(item.sourceBlockId) ?: item.sourcePage,
        )
        // The wire identity goes out here, never the full one; the full one is used only inside
        // the basis request.
        return Start(w.identityJson, b, d?.getJson())
    }
}
