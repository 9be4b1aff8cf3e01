/*
 * Wraps the bytes in InkDocModel.Parsed and returns it after prime().
 */
package com.bradania.mendeley.ink

internal suspend fun loadParse(bytes: ByteArray): InkDocModel.Parsed =
    InkDocModel.Parsed(bytes).prime()
