/*
 * Wraps the updated bytes in InkDocModel.Parsed and returns it after prime().
 */
package com.bradania.mendeley.ink

internal suspend fun adoptLockedParse(updated: ByteArray): InkDocModel.Parsed =
    InkDocModel.Parsed(updated).prime()
