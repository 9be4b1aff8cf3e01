package com.bradania.desktop.reader

import com.bradania.mendeley.translation.OverlayAst

/** Parses the overlay AST from its JSON. */
internal fun parseAst(astJson: String): OverlayAst = OverlayAst.parse(astJson)
