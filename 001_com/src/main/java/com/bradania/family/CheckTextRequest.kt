package com.bradania.family

import java.time.Instant
import org.json.JSONObject

/** The Check edition asks for the text of the papers a manuscript cites. */
data class CheckTextRequest(
    val id: String,
    val createdAt: Instant,
    val papers: List<Position>,
) {
    /** One cited paper: a library reference, a DOI, or both. */
    data class Position(val ref: PaperRef?, val doi: String?) {
        /** Whether [edition] is the one to answer it: a referenced paper only by its own edition. */
        fun isAnsweredBy(edition: String): Boolean = ref == null || ref.edition == edition
    }

    /** Whether the request is older than [CheckLayout.REQUEST_LIFETIME]. */
    fun hasExpired(now: Instant): Boolean = createdAt.plus(CheckLayout.REQUEST_LIFETIME).isBefore(now)

    companion object {
        private val ID = Regex("[A-Za-z0-9-]{1,64}")

        /** Whether [id] has the shape of a request id (and so may name a file). */
        fun isId(id: String): Boolean = id.matches(ID)

        fun decode(text: String): CheckTextRequest {
            val o = JSONObject(text)
            val id = o.getString("id")
            require(isId(id)) { "bad request id" }
            return CheckTextRequest(
                id = id,
                createdAt = o.instant("createdAt"),
                papers = o.objects("papers") {
                    Position(PaperRef.fromJson(it.optJSONObject("ref")), it.optText("doi")?.takeIf(String::isNotBlank))
                },
            )
        }
    }
}
