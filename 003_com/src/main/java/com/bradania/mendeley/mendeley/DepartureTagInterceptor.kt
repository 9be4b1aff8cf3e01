package com.bradania.mendeley.mendeley

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the request's [MendeleyClient.Departure] tag, flagging that this call
 * left the device. It is the *proof* a request may be retried: if the bytes
 * never left, the provider cannot have seen the request, so even a
 * non-idempotent POST cannot have taken effect.
 */
internal class DepartureTagInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        // The tag is null when the request was built without a Departure, so such calls pass
        // through unflagged.
        chain.request().tag(MendeleyClient.Departure::class.java)?.left = true
        return chain.proceed(chain.request())
    }
}
