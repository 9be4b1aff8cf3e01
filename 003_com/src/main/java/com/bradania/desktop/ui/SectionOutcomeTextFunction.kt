/*
 * A single stateless object turns a section export outcome into text.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.export.PaperBatch
import com.bradania.desktop.export.SectionExport

// Reference to sectionOutcomeText as a Function1.
private object SectionOutcomeTextFunction : (PaperBatch.Outcome<SectionExport.Paper>) -> String {
    /**
     * Adds no logic of its own; the result is whatever sectionOutcomeText gives.
     */
    override fun invoke(o: PaperBatch.Outcome<SectionExport.Paper>) = sectionOutcomeText(o)
}
