package com.bradania.family

import java.time.Instant
import org.json.JSONObject

/** One paper's text in reading order, published for the Check edition. */
data class CheckPaperText(
    val ref: PaperRef,
    val doi: String?,
    val title: String?,
    val contentSha1: String,
    val pageCount: Int?,
    val extractedAt: Instant,
    val link: String?,
    val blocks: List<Block>,
) {
    /** A block of text: its kind (heading, paragraph …), the pages it sits on and its section. */
    data class Block(
        val id: String?,
        val kind: String,
        val text: String,
        val pages: List<Int>,
        val readingOrder: Int,
        val sectionPath: List<String>,
        val headingLevel: Int?,
        val verbatim: Boolean?,
    )

    fun encode(): String = JSONObject()
        .put("ref", ref.toJson())
        .putOpt("doi", doi)
        .putOpt("title", title)
        .put("contentSha1", contentSha1)
        .putOpt("pageCount", pageCount)
        .put("extractedAt", extractedAt.toString())
        .putOpt("link", link)
        .put("blocks", blocks.toJsonArray {
            JSONObject().putOpt("id", it.id).put("kind", it.kind).put("text", it.text)
                .put("pages", it.pages.toJsonArray { p -> p }).put("readingOrder", it.readingOrder)
                .put("sectionPath", it.sectionPath.toJsonArray { s -> s })
                .putOpt("headingLevel", it.headingLevel).putOpt("verbatim", it.verbatim)
        })
        .toString()

    companion object {
        fun decode(text: String): CheckPaperText {
            val o = JSONObject(text)
            return CheckPaperText(
                ref = PaperRef.fromJson(o.optJSONObject("ref")) ?: error("no ref"),
                doi = o.optText("doi"),
                title = o.optText("title"),
                contentSha1 = o.getString("contentSha1"),
                pageCount = o.optIntOrNull("pageCount"),
                extractedAt = o.instant("extractedAt"),
                link = o.optText("link"),
                blocks = o.objects("blocks") {
                    Block(it.optText("id"), it.getString("kind"), it.optString("text"), it.ints("pages"),
                        it.optInt("readingOrder"), it.strings("sectionPath"), it.optIntOrNull("headingLevel"),
                        if (it.has("verbatim")) it.optBoolean("verbatim") else null)
                },
            )
        }
    }
}
