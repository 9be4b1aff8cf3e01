/*
 * Suspendable catalogue-entry provider that always returns null, never a LaTeXCatalogue.Made.
 */
package com.bradania.desktop.family

import com.bradania.mendeley.family.latex.LaTeXCatalogue

internal class EntryLambda : suspend () -> LaTeXCatalogue.Made? {
    override suspend operator fun invoke(): LaTeXCatalogue.Made? = null
}
