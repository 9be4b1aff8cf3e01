package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.ink.InkSyncEngine

/**
 * Backend contract for paper sync; callers should check canSyncAnnotations before calling
 * syncAnnotations.
 */
internal interface PaperSyncBackend {
  val canSyncAnnotations: Boolean
  /**
   * Defaults to null when an implementation has no account.
   */
  val accountId: String? get() = null
  /**
   * retryRefused defaults to false; a null outcome is allowed.
   */
  suspend fun syncAnnotations(doc: ByteArray, retryRefused: Boolean = false): AnnotationSyncEngine.Outcome?
  suspend fun syncInk(input: InkSyncEngine.Input, readingState: InkSyncEngine.ReadingStateShare?): InkSyncEngine.Outcome?
  suspend fun remoteAnnotationsJson(): String?
  suspend fun markRead()
}
