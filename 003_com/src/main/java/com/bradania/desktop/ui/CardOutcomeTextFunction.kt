/*
 * A single stateless object turns a card batch outcome into text, usable wherever a function value
 * is needed.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.export.PaperBatch
import com.bradania.mendeley.ai.CardedPaper

// Reference to cardOutcomeText as a Function1.
private object CardOutcomeTextFunction : (PaperBatch.Outcome<CardedPaper>) -> String {
    override fun invoke(o: PaperBatch.Outcome<CardedPaper>) = cardOutcomeText(o)
}
