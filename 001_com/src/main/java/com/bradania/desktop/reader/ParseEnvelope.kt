package com.bradania.desktop.reader

import com.bradania.mendeley.translation.OverlayAst
import com.bradania.mendeley.translation.TranslationPageTurns
import kotlin.Pair
import org.json.JSONObject

/** Parses the envelope's AST together with the page turns read from the same envelope. */
fun parseEnvelope(envelope: String): Pair<OverlayAst, TranslationPageTurns> =
    JSONObject(envelope).let { Pair(OverlayAst.parse(it.getString("ast")), TranslationPageTurns.ofEnvelope(it)) }
