package com.bradania.zotero.ai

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

  /** Installs the saved connection. */
  fun install(settings: OwnKeySettings) {
    current = settings
  }
}
