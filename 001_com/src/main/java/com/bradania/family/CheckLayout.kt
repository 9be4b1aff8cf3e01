package com.bradania.family

import java.time.Duration

/** Where the Check family's text files lie, relative to its `check/` folder, and how long they live. */
object CheckLayout {
    /** A request no answer has reached within this time is dropped. */
    val REQUEST_LIFETIME: Duration = Duration.ofDays(1)

    /** A published paper text nobody read within this time is removed. */
    val TEXT_LIFETIME: Duration = Duration.ofDays(30)

    /** The folder of one answering edition. */
    fun editionFolder(edition: String): String = "text/editions/$edition"

    /** The answer of [edition] to the request [request]. */
    fun answer(edition: String, request: String): String = "${editionFolder(edition)}/answers/$request.json"

    /** A paper's published text, relative to its edition folder. */
    fun paperText(ref: PaperRef): String = "papers/${ref.library}/${ref.id}.json"
}
