/*
 * Writes card JSON into the model's current ink document through adoptFrom and marks the shared
 * held flag.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.ink.InkDocModel
import kotlin.jvm.internal.Ref

internal class PaperSessionKeepCardChange(private val cardJson: ByteArray, private val held: Ref.BooleanRef) {
    suspend fun run(model: InkDocModel) {
        model.adoptFrom { current ->
            if (current == null) return@adoptFrom null
            val kept = BradaniaCore.inkSetPaperCard(current, cardJson)
            held.element = true
            // Identical bytes return null so nothing is adopted, though held is already true.
            if (kept.contentEquals(current)) null else kept
        }
    }
}
