/*
 * Sends an authorized JSON request and returns the body text on status 200, turning network errors
 * and every other status into a Failure for the caller.
 */
package com.bradania.mendeley.billing

import com.bradania.mendeley.billing.EntitlementServer.Failure
import java.io.IOException

import okhttp3.Request

internal fun EntitlementServer.requestText(builder: Request.Builder, accessToken: String): String {
        val request = builder
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "application/json")
            .header("X-Bradania-Client", EntitlementServer.clientHeader)
            .header("User-Agent", "Bradania-Android/0.1")
            .build()

        // A network error before any response counts as Unavailable, the same as a 5xx.
        val response = try {
            http.newCall(request).execute()
        } catch (_: IOException) {
            throw Failure.Unavailable
        }
        return response.use {
            // The body is read before the status check so error codes can be parsed from it.
            val text = it.body.string()
            when {
                it.code == 200 -> text
                it.code == 401 -> throw when (errorCode(text)) {
                    // An invalid share-target token is reported apart from an
                    // unauthorized session.
                    "share_target_token_invalid" -> Failure.ShareTargetUnauthorized
                    else -> Failure.Unauthorized
                }
                // Other 4xx statuses carry the parsed error code, or for example http_404 when
                // none is found.
                it.code in 400..499 -> throw Failure.Rejected(errorCode(text) ?: "http_${it.code}", it.code)
                else -> throw Failure.Unavailable
            }
        }
    }
