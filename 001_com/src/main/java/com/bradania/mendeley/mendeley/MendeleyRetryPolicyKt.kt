@file:JvmName("MendeleyRetryPolicyKt")

package com.bradania.mendeley.mendeley

import java.io.IOException

/**
 * Whether this is OkHttp's cancellation, recognised by its message
 * "Canceled".
 */
fun IOException.isOkHttpCancel(): Boolean {
    // Matches the exact message only; a null or differently worded message is not treated as a
    // cancel.
    return message == "Canceled"
}
