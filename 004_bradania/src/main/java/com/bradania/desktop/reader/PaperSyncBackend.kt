/*
 * Declares what a paper session needs from a remote sync service: annotation and ink sync over
 * given input, the remote annotations as JSON, marking the paper read, and pulling or pushing a
 * page index as the reading position. Most calls suspend and may return null, while
 * lastSeenPosition answers from what was seen before, without asking again.
 */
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
  suspend fun syncInk(input: InkSyncEngine.Input, readingState: InkSyncEngine.ReadingStateShare?, itemsToo: Boolean): InkSyncEngine.Outcome?
  suspend fun remoteAnnotationsJson(): String?
  suspend fun markRead()
  /** The reading position stored remotely, or null when there is none. */
  suspend fun pullPosition(): Int?
  /** The position last seen remotely, without asking again. */
  fun lastSeenPosition(): Int?
  suspend fun pushPosition(pageIndex: Int): Int?
}
