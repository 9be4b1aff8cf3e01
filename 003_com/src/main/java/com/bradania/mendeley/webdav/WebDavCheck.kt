package com.bradania.mendeley.webdav

import java.util.concurrent.CancellationException

/**
 * Does a trial with [client], and says what came of it.
 *
 * The trial lists the base folder of the client's server.
 *
 * @return nothing, if the server answered with a listing.
 * @see WebDavClient.propfind
 */
object WebDavCheck {
    /**
     * @param client reaches the server.
     */
    suspend fun run(client: WebDavClient): WebDavProblem.Failure? =
        try {
            // 207 Multi-Status is the answer to a successful listing.
            if (client.propfind(client.server.base, 0).code == 207) {
                // Only a 207 answer counts as a passing trial.
                null
            } else {
                // Any other status, even another success code, is reported as not found.
                WebDavProblem.Failure(WebDavProblem.NOT_FOUND)
            }
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled caller is not reported as a server problem.
            throw e
        } catch (e: Exception) {
            WebDavProblem.ofListing(e)
        }
}
