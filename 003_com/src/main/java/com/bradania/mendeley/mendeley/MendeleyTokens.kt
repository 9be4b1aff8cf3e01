package com.bradania.mendeley.mendeley

/**
 * Expiry is an absolute wall-clock time in milliseconds, compared against
 * System.currentTimeMillis.
 */
data class MendeleyTokens(
  val accessToken: String,
  val refreshToken: String,
  val expiresAtMillis: Long,
) {
  // Treated as expired one minute early.
  val isExpired: Boolean get() = System.currentTimeMillis() > expiresAtMillis - 60_000
}
