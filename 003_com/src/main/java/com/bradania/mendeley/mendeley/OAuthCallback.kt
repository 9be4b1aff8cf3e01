package com.bradania.mendeley.mendeley

// Outcome of the OAuth redirect: an authorization code, a denial, or anything else.
sealed interface OAuthCallback {
  data class Code(val code: String) : OAuthCallback
  data object Denied : OAuthCallback
  data object Invalid : OAuthCallback

  companion object {
    fun of(
      code: String?,
      error: String?,
    ): OAuthCallback =
      when {
        // A non-empty code wins even when an error is also present.
        !code.isNullOrEmpty() -> Code(code)
        // Only the exact "access_denied" value counts as a denial; any other error or an empty
        // code is Invalid.
        error == "access_denied" -> Denied
        else -> Invalid
      }
  }
}
