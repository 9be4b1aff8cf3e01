package com.bradania.zotero.companion

import java.io.IOException

/**
 * Distinguishes "needs a password" from every other failure.
 */
class PasswordRequiredException(
    /** A password was tried and refused, rather than never offered. */
    val wrongPassword: Boolean,
) : IOException(if (wrongPassword) "wrong password" else "password required")
