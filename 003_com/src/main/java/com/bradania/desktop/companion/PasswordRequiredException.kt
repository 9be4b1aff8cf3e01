package com.bradania.desktop.companion

import java.io.IOException

/** Thrown when a document needs a password, or the given one is wrong. */
class PasswordRequiredException(val wrongPassword: Boolean) :
    IOException(if (wrongPassword) "wrong password" else "password required")
