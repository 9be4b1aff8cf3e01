package com.bradania.mendeley.mendeley

/**
 * A connected Mendeley account.
 */
data class MendeleyAccount(
    val id: String,
    val displayName: String,
    val email: String?,
    val addedAt: Long,
    val lastUsedAt: Long,
)
