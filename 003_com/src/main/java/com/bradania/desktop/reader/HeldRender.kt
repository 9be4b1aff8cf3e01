package com.bradania.desktop.reader

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

/** A single rendered page held in the [BitmapStore] under its own owner. */
@Stable
class HeldRender(private val store: BitmapStore) {
  /** The held bitmap, or null. */
  var image: ImageBitmap? by mutableStateOf(null)
    private set

  /** True while a render is in flight. */
  var loading: Boolean by mutableStateOf(false)
    internal set

  var failed: Boolean by mutableStateOf(false)
    private set

  /** Store owner the held bitmap is filed under. */
  private var owner: Any? = null
  private var held: BitmapStore.Handle? = null

  /**
   * Replaces the held bitmap with [rendered], filed under a fresh owner; a null
   * [rendered] marks the render as failed instead.
   */
  internal fun hold(rendered: ImageBitmap?) {
    // Dropping first releases any previous bitmap and clears failed before the new result is
    // applied.
    drop()
    loading = false
    if (rendered == null) {
      failed = true
      return
    }
    // A fresh owner object for each hold means removeOwner clears only this render's entries.
    val held = Any()
    owner = held
    this.held = store.put(BitmapStore.Key(held, 0, 0), rendered)
    image = rendered
  }

  /** Releases the held bitmap and its owner in the store. */
  fun drop() {
    image = null
    failed = false
    // The handle is released before the owner is removed, and both are nulled so a second drop
    // does nothing.
    held?.release()
    held = null
    owner?.let(store::removeOwner)
    owner = null
  }

  /**
   * True only between a successful hold and the next drop.
   */
  internal val holding: Boolean get() = held != null
}
