package com.bradania.mendeley.ai

/**
 * A compact UI-facing projection of organization failures: AI unavailable, refused, or any other
 * failure.
 */
enum class NoteOrganizeFailure {
  UNAVAILABLE,
  REFUSED,
  FAILED;

  companion object {
    /**
     * Anything other than a TextGenerationException, including one whose reason is neither listed
     * value, maps to FAILED.
     */
    fun of(error: Throwable): NoteOrganizeFailure =
      when ((error as? TextGenerationException)?.reason) {
        TextGenerationException.Reason.UNAVAILABLE -> UNAVAILABLE
        TextGenerationException.Reason.REFUSED -> REFUSED
        else -> FAILED
      }
  }
}
