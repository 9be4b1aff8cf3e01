/*
 * Wraps one FormulaLaTeXRequest so code expecting a () -> Unit can start it.
 */
package com.bradania.desktop.reading

import com.bradania.mendeley.ai.FormulaLaTeXRequest

/**
 * A callable reference to [FormulaLaTeXRequest.run].
 */
private class FormulaLaTeXRunAction5(private val request: FormulaLaTeXRequest) : () -> Unit {
    /**
     * Every invocation calls run on the held request.
     */
    override operator fun invoke() = request.run()
}
