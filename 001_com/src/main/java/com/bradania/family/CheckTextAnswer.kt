package com.bradania.family

import java.time.Instant
import org.json.JSONObject

/** One edition's answer to a [CheckTextRequest]: per position, the text file or why there is none. */
data class CheckTextAnswer(
    val request: String,
    val edition: String,
    val answeredAt: Instant,
    val complete: Boolean,
    val papers: List<Item>,
) {
    enum class Status(val wire: String) {
        READY("ready"),
        PENDING("pending"),
        NOT_IN_LIBRARY("notInLibrary"),
        NO_PDF("noPdf"),
        NOT_ON_DEVICE("notOnDevice"),
        UNREADABLE("unreadable"),
        TOO_LARGE("tooLarge");

        companion object {
            fun of(wire: String?): Status? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** The answer for the request's position [index]; [file] is set for a READY text. */
    data class Item(
        val index: Int,
        val ref: PaperRef?,
        val doi: String?,
        val status: Status,
        val file: String? = null,
        val contentSha1: String? = null,
    )

    fun encode(): String = JSONObject()
        .put("request", request)
        .put("edition", edition)
        .put("answeredAt", answeredAt.toString())
        .put("complete", complete)
        .put("papers", papers.toJsonArray {
            JSONObject().put("index", it.index).putOpt("ref", it.ref?.toJson()).putOpt("doi", it.doi)
                .put("status", it.status.wire).putOpt("file", it.file).putOpt("contentSha1", it.contentSha1)
        })
        .toString()

    companion object {
        fun decode(text: String): CheckTextAnswer {
            val o = JSONObject(text)
            return CheckTextAnswer(
                request = o.getString("request"),
                edition = o.getString("edition"),
                answeredAt = o.instant("answeredAt"),
                complete = o.optBoolean("complete", false),
                papers = o.objects("papers") { p ->
                    Status.of(p.optText("status"))?.let {
                        Item(p.getInt("index"), PaperRef.fromJson(p.optJSONObject("ref")), p.optText("doi"), it,
                            p.optText("file"), p.optText("contentSha1"))
                    }
                },
            )
        }
    }
}
