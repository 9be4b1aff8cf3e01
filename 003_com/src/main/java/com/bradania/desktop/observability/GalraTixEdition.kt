/*
 * Builds a one-line status for the GalraTix app id: a blank id means nothing is sent, a matching
 * owner and edition means configured, and anything else is reported as wrong.
 */
package com.bradania.desktop.observability

object GalraTixEdition {
    fun describe(appId: String, owner: String, edition: String): String = when {
        appId.isBlank() -> "NOT CONFIGURED (no app id: nothing is sent)"
        owner == edition -> "configured (edition $edition)"
        owner == "unknown" || owner.isBlank() ->
            "WRONG app id (not the $edition edition's)"
        else -> "WRONG app id (the $owner edition's, in a $edition build)"
    }

    val line: String
        get() = describe(
            "<GALRATIX_APP_ID>",
            "mendeley",
            "mendeley",
        )
}
