package com.bradania.desktop.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

import java.util.concurrent.CancellationException

/**
 * The latest render of a page, and whether a new one is in flight.
 */
class HeldRender(private val store: RenderStore) {
    /** The last render that came back, or null once dropped or after a failed render. */
    var rendered by mutableStateOf<ImageBitmap?>(null)
        /**
         * Only hold() sets it, so a failed render and a dropped one both read as null.
         */
        private set

    /** A render is out and has not come back yet. */
    var loading by mutableStateOf(false)
        internal set

    internal fun hold(render: ImageBitmap?) {
        rendered = render
        // Cleared here, not in drop(), so dropping before a new render leaves loading as set.
        loading = false
    }

    fun drop() {
        rendered = null
    }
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
