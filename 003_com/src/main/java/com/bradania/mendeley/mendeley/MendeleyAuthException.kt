/*
 * An API error subtype whose signedOut flag defaults to false when omitted.
 */
package com.bradania.mendeley.mendeley

class MendeleyAuthException(code: Int, message: String, val signedOut: Boolean = false) :
    MendeleyApiException(code, message)
