/*
 * Holds the own-key settings installed for the whole process and hands its translation
 * collaborator to TranslationOffload when a connection is installed. Until install runs, live is
 * null, and callers that use it as their default settings fall back to the local generator or fail
 * as not ready.
 */
package com.bradania.zotero.ai

import com.bradania.zotero.translation.TranslationOffload

/**
 * The one own-key connection the app can currently offer (Zotero flavour, over its own
 * [OwnKeySettings]).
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

  /** Installs the saved connection. */
  fun install(settings: OwnKeySettings) {
    current = settings
    // translation is created lazily on first use and reads current on every request. A later
    // install therefore only swaps the settings, and the same instance is handed over again.
    TranslationOffload.ownKey = translation
  }
}
