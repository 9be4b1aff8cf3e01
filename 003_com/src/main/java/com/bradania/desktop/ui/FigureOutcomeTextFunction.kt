/*
 * A single stateless object turns a figure and table extraction outcome into text, usable wherever
 * a function value is needed.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.export.FigureTableExtractor
import com.bradania.desktop.export.PaperBatch

// Reference to figureOutcomeText as a Function1.
private object FigureOutcomeTextFunction : (PaperBatch.Outcome<FigureTableExtractor.Result>) -> String {
    override fun invoke(o: PaperBatch.Outcome<FigureTableExtractor.Result>) = figureOutcomeText(o)
}
