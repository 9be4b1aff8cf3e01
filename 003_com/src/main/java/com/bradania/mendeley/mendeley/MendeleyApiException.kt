/*
 * Holds an HTTP status code and builds the message as "HTTP code: message".
 */
package com.bradania.mendeley.mendeley

open class MendeleyApiException(val code: Int, message: String) : Exception("HTTP $code: $message")
