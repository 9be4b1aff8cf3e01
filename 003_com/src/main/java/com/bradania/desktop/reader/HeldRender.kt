package com.bradania.desktop.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import java.util.concurrent.CancellationException

/** A single rendered page held in the [BitmapStore] under its own owner. */
@Stable
class HeldRender(private val store: BitmapStore) {
  /** The held bitmap, or null. */
  var image: ImageBitmap? by mutableStateOf(null)
    private set

    /** A render is out and has not come back yet. */
    var loading by mutableStateOf(false)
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
    this.rendered = rendered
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

    /** The last render that came back, or null once dropped or after a failed render. */
    var rendered by mutableStateOf<ImageBitmap?>(null)
        /**
         * Only hold() sets it, so a failed render and a dropped one both read as null.
         */
        private set

}

/**
 * Renders for [key] whenever it changes, dropping the previous result first. A null key
 * renders nothing, a failed render holds null, and the result is dropped when the caller
 * leaves composition.
 */
@Composable
fun rememberHeldRender(key: Any?, render: suspend () -> ImageBitmap?): HeldRender {
    val held = remember { HeldRender(RenderBudget.store) }

    // Releases the bitmap when the caller leaves composition; the effect keyed on held runs once
    // per HeldRender.
    DisposableEffect(held) { onDispose { held.drop() } }

    LaunchedEffect(held, key) {
        // Drop first so a changed key never shows the previous key's image while the new one
        // renders.
        held.drop()
        if (key == null) return@LaunchedEffect
        held.loading = true
        val image = try {
            render()
        } catch (e: CancellationException) {
            // Rethrown so a key change or leaving composition cancels the render instead of
            // holding null.
            throw e
        } catch (e: Exception) {
            null
        }
        held.hold(image)
    }

    return held
}
