/*
 * Supplies the LaTeX catalogue input on demand by reading it from DesktopLaTeXFamily's source.
 */
package com.bradania.desktop.family

import com.bradania.mendeley.family.latex.LaTeXCatalogue

internal class CatalogueInputLambda : suspend () -> LaTeXCatalogue.Input {
    override suspend operator fun invoke(): LaTeXCatalogue.Input =
        DesktopLaTeXFamily.source().input()
}
