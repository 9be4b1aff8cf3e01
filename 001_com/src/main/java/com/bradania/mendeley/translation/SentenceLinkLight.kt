package com.bradania.mendeley.translation

import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * What is lit on the paper, and how: a hover under the pointer or a flash on a link. Runs its timing
 * on [scope] and reports every change through [onChange].
 */
class SentenceLinkLight(
    private val scope: CoroutineScope,
    private val reduceMotion: () -> Boolean = { false },
) {
    enum class Look {
        /** Translucent — the link under the pointer. */
        HOVER,

        /** Full strength — the link that is flashed. */
        FLASH,
    }

    data class Lit(val target: SentenceLinkPaper.Target, val look: Look, val visible: Boolean = true)

    /** Null means nothing is lit. */
    var lit: Lit? = null
        private set

    /** Called after every change to [lit]. */
    var onChange: () -> Unit = {}

    private var job: Job? = null

    /**
     * The link under the pointer, or none. A null target clears only a hover light. Moving onto a
     * different link replaces the light directly, so nothing goes dark in between.
     */
    fun hover(target: SentenceLinkPaper.Target?) {
        val was = lit
        if (target == null) {
            if (was?.look == Look.HOVER) clear()
            return
        }
        // The same link again changes nothing and fires no onChange. A flash already on this
        // target stays a flash.
        if (was?.target == target) return
        // Cancels a running flash so its countdown cannot later overwrite or put out this hover
        // light.
        job?.cancel()
        set(Lit(target, Look.HOVER))
    }

    /** Clears a hover light; a flash stays. */
    fun pointerLeft() {
        if (lit?.look == Look.HOVER) clear()
    }

    /**
     * Flashes [target]: after [startMillis] it blinks [BLINKS] times (or just stays lit when motion is
     * reduced), stays lit for [TINT_MILLIS], then goes out.
     */
    fun flash(target: SentenceLinkPaper.Target, startMillis: Long = AFTER_TAP_MILLIS) {
        // Without this, an older flash's countdown would clear or reblink the new one.
        job?.cancel()
        set(Lit(target, Look.FLASH))
        job = scope.launch {
            delay(startMillis)
            // Read when blinking would start, not when flash is called.
            if (reduceMotion()) {
                set(Lit(target, Look.FLASH))
            } else {
                repeat(BLINKS) {
                    set(Lit(target, Look.FLASH, visible = false))
                    delay(BLINK_MILLIS)
                    set(Lit(target, Look.FLASH, visible = true))
                    delay(BLINK_MILLIS)
                }
            }
            // With the defaults, a flash lasts 50 + 3 × 320 + 2500 = 3510 ms.
            delay(TINT_MILLIS)
            // Nulled before set(null) so that an onChange handler calling clear() does not cancel
            // this coroutine while it is finishing.
            job = null
            set(null)
        }
    }

    /** Drops everything, including whatever is still counting down: a cancelled light must not come back on. */
    fun clear() {
        job?.cancel()
        job = null
        // Already dark: no change, so onChange is not called.
        if (lit != null) set(null)
    }

    private fun set(next: Lit?) {
        lit = next
        onChange()
    }

    companion object {
        const val BLINKS = 3
        const val BLINK_MILLIS = 160L
        const val TINT_MILLIS = 2500L

        /** Default wait before a flash starts blinking. */
        const val AFTER_TAP_MILLIS = 50L
        const val AFTER_SCROLL_MILLIS = 350L

        /** Share of a fill's alpha that the hover look keeps. */
        const val HOVER_SHARE = 0.55f

        /**
         * A link's fill, dressed for its look: a flash keeps the fill as it is, a hover keeps its
         * colour with the alpha scaled by [HOVER_SHARE].
         */
        fun color(fill: Int, look: Look): Int {
            if (look == Look.FLASH) return fill
            // ushr keeps the sign bit of an opaque colour from spreading into the result.
            val alpha = ((fill ushr 24) and 0xff)
            val dressed = (alpha * HOVER_SHARE).roundToInt()
            // For example, fill 0xFF336699 has alpha 255, and 255 × 0.55 = 140.25, which rounds to
            // 140 (0x8C), giving 0x8C336699.
            return (dressed shl 24) or (fill and 0xffffff)
        }
    }
}
