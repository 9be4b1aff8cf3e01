package com.bradania.mendeley.ai

import com.bradania.mendeley.translation.TranslationOffload

/**
 * The one own-key connection the app can currently offer, and the translation collaborator that
 * uses it.
 */
object OwnKey {
  /**
   * Volatile so a connection installed on one thread is seen by requests reading [live] on
   * another.
   */
  @Volatile private var current: OwnKeySettings? = null

  /** The saved connection, or null. Read per call, never captured. */
  val live: OwnKeySettings? get() = current

  /** The translation collaborator that attaches the user's own key; reads [live] per request. */
  val translation: OwnKeyTranslation by lazy { OwnKeyTranslation({ current }) }

  /** Installs the saved connection and hands the translation collaborator to [TranslationOffload]. */
  fun install(settings: OwnKeySettings) {
    current = settings
    // The lazy collaborator reads [current] per request, so reinstalling updates it without
    // reassigning.
    TranslationOffload.ownKey = translation
  }
}
