package com.bradania.desktop.reader

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDocModel

import kotlin.jvm.internal.Ref

/**
 * Stamps [cardJson] into the ink doc's paper-card header. [held] is set once
 * the stamp has run; the stamped doc is adopted only when it actually differs
 * from the current one.
 */
internal class KeepPaperCardChanged(
    private val cardJson: ByteArray,
    private val held: Ref.BooleanRef,
) {
    suspend operator fun invoke(model: InkDocModel) {
        // A null current doc yields null, which leaves the model untouched and held unset.
        model.adoptFrom { current ->
            if (current == null) null
            else BradaniaCore.inkSetPaperCard(current, cardJson).also { held.element = true }
                .takeUnless { it.contentEquals(current) }
        }
    }
}
