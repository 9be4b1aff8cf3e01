/*
 * Appends an AI badge to translated text and decides what a copied selection carries. appended
 * applies the supplied pattern. copied first strips a trailing row gap and partial label, then
 * returns either the body with the badge appended or the bare label. The companion builds a label
 * only for mainland own-key settings.
 */
package com.bradania.zotero.translation

import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.OwnKeySettings

/**
 * A badge appended to translated text. A selection copied from a translation
 * carries the badge out with it; inner-row selections carry a row gap first
 * (see [ROW_GAP]).
 */
class TranslationAILabel(val label: String, private val appendedPattern: (String) -> String) {
    /**
     * The pattern decides where the badge sits, so labelStart checks rather than assumes that the
     * text is a prefix.
     */
    fun appended(text: String): String = appendedPattern(text)

    /**
     * Where the badge begins in the appended form of [text], or null when the
     * appended form does not start with [text].
     */
    fun labelStart(text: String): Int? = if (appended(text).startsWith(text)) text.length else null

    /**
     * The copyable form of a [selected] range. A trailing [ROW_GAP] followed by
     * a prefix of the label is dropped; a blank selection or one that is just
     * the label copies as the label; anything else gets the badge appended.
     */
    fun copied(selected: String): String {
        // Only the last ROW_GAP counts; what follows it must be a prefix of the label, an empty
        // tail included, for the gap and tail to be dropped.
        val gap = selected.lastIndexOf(ROW_GAP)
        // Example with label AI: Hola, a row gap, then A becomes Hola; a row gap as the last
        // character is also dropped, since every label starts with the empty string.
        val body = if (gap >= 0 && label.startsWith(selected.substring(gap + 1))) {
            selected.substring(0, gap)
        } else {
            selected
        }
        // A selection that is blank or only the label, even with surrounding spaces, copies as the
        // bare label instead of appending a second badge.
        return if (body.isBlank() || body.trim() == label) label else appended(body)
    }

    /**
     * current calls label() only once a badge is shown, and its default reads OwnKey.live again on
     * each call; null settings never show a badge.
     */
    companion object {
        /** The separator rendered between a translation and its label. */
        const val ROW_GAP = "\u2002"

        /** Whether a badge is shown: only when [settings] are mainland. */
        fun shows(settings: OwnKeySettings?): Boolean =
            settings?.isMainland == true

        /** The overlay's current label, or null when this build shows none. */
        fun current(
            label: () -> String,
            appendedPattern: (String) -> String,
            settings: OwnKeySettings? = OwnKey.live,
        ): TranslationAILabel? =
            if (shows(settings)) TranslationAILabel(label(), appendedPattern) else null
    }
}
