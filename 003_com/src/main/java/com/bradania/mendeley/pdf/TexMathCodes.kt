/*
 * Turns glyph codes from TeX math fonts into Unicode text. encodingOf picks one of three encodings
 * from a font's face name, and text looks the code up in that encoding's 128-slot table. The
 * tables are filled once, when the object is first used, and are only read after that. negated
 * combines a relation with U+0338, the mark that the NEGATION_SLASH slot yields, and folds the
 * pair into one character where Unicode has one. MAPSTO_BAR and NEGATION_SLASH name the two slots
 * whose entries are empty or a bare combining mark.
 */
package com.bradania.mendeley.pdf

import java.text.Normalizer

/**
 * Maps character codes of the TeX math font encodings used by Computer Modern and Latin Modern
 * (OMX math extension, OMS math symbols, OML math italic) to Unicode text.
 */
object TexMathCodes {

  /**
   * One value per table; text uses it to choose which array to index.
   */
  enum class Encoding { OMX, OMS, OML }

  /** OMS code of the mapsto bar; it has no text of its own. */
  const val MAPSTO_BAR = 0x37

  /** OMS code of the negation slash, mapped to U+0338 (see [negated]). */
  const val NEGATION_SLASH = 54

  /**
   * Encoding of a math font, detected from its face name with any subset tag removed;
   * null for other fonts.
   */
  fun encodingOf(fontName: String): Encoding? {
    // The tag is removed before lowercasing because SUBSET_TAG only matches uppercase letters at
    // the start. For example, "ABCDEF+CMSY10" becomes "cmsy10".
    val tag = fontName.replace(SUBSET_TAG, "").lowercase()
    return when {
      // Checks run in the order OMX, OMS, OML, so a name that passes more than one test takes the
      // first. The substring tests catch faces outside the regexes: "LMMathSymbols10-Regular"
      // lowercases to a name containing "mathsymbols" and yields OMS.
      OMX_FACE.matches(tag) || "mathextension" in tag -> Encoding.OMX
      OMS_FACE.matches(tag) || "mathsymbols" in tag -> Encoding.OMS
      OML_FACE.matches(tag) || "mathitalic" in tag -> Encoding.OML
      else -> null
    }
  }

  /** Text for a code in the given encoding; null for a code outside 0..127, empty for an unused slot. */
  fun text(encoding: Encoding, code: Int): String? =
    when (encoding) {
      // getOrNull gives null for negative codes and codes of 128 or more, since each table has
      // exactly 128 slots. A slot never assigned keeps the empty string from the Array
      // initializer.
      Encoding.OMX -> OMX.getOrNull(code)
      Encoding.OMS -> OMS.getOrNull(code)
      Encoding.OML -> OML.getOrNull(code)
    }

  /** Appends U+0338 and composes to NFC, so a relation with a precomposed negation (e.g. ∈ → ∉) gets it. */
  fun negated(relation: String): String =
    Normalizer.normalize("$relation\u0338", Normalizer.Form.NFC)

  // Six-letter font subset prefix, e.g. "ABCDEF+".
  private val SUBSET_TAG = Regex("^[A-Z]{6}\\+")

  // Computer Modern / Latin Modern math face names, lowercased and without subset tag.
  private val OMX_FACE = Regex("^(cmex|lmex)\\d*$")
  /**
   * The trailing \d* accepts any digit suffix or none, so "cmsy" and "cmsy10" match but
   * "cmsy10-bold" does not.
   */
  private val OMS_FACE = Regex("^(cmsy|cmbsy|lmsy|lmbsy)\\d*$")
  private val OML_FACE = Regex("^(cmmi|cmmib|lmmi|lmmib)\\d*$")

  // ------------------------------------------------------------------
  // OMX — math extension (cmex / lmex).
  // ------------------------------------------------------------------

  private val OMX = Array(128) { "" }.apply {
    // Delimiters recur at several codes; "(" sits at 0, 16, 18 and 32. Every copy maps to the same
    // character, so the size picked by the code is not kept in the text.
    this[0] = "("; this[1] = ")"; this[2] = "["; this[3] = "]"
    this[4] = "⌊"; this[5] = "⌋"; this[6] = "⌈"; this[7] = "⌉"
    this[8] = "{"; this[9] = "}"; this[10] = "⟨"; this[11] = "⟩"
    this[12] = "|"; this[13] = "‖"
    this[14] = "/"; this[15] = "\\"
    this[16] = "("; this[17] = ")"; this[18] = "("; this[19] = ")"
    this[20] = "["; this[21] = "]"; this[22] = "⌊"; this[23] = "⌋"
    this[24] = "⌈"; this[25] = "⌉"; this[26] = "{"; this[27] = "}"
    this[28] = "⟨"; this[29] = "⟩"; this[30] = "/"; this[31] = "\\"
    this[32] = "("; this[33] = ")"; this[34] = "["; this[35] = "]"
    this[36] = "⌊"; this[37] = "⌋"; this[38] = "⌈"; this[39] = "⌉"
    this[40] = "{"; this[41] = "}"; this[42] = "⟨"; this[43] = "⟩"
    this[44] = "/"; this[45] = "\\"; this[46] = "/"; this[47] = "\\"
    // Extensible delimiter pieces.
    this[48] = "⎛"; this[49] = "⎞"
    // Codes map to Unicode bracket-piece characters (top, bottom, middle and extension parts), not
    // to whole brackets. A tall bracket drawn from several codes therefore comes out as several
    // characters.
    this[50] = "⎡"; this[51] = "⎤"; this[52] = "⎣"; this[53] = "⎦"
    this[54] = "⎢"; this[55] = "⎥"
    this[56] = "⎧"; this[57] = "⎫"; this[58] = "⎩"; this[59] = "⎭"
    this[60] = "⎨"; this[61] = "⎬"; this[62] = "⎪"; this[63] = "\u23d0"
    this[64] = "⎝"; this[65] = "⎠"; this[66] = "⎜"; this[67] = "⎟"
    this[68] = "⟨"; this[69] = "⟩"
    // Large operators.
    this[70] = "⨆"; this[71] = "⨆"
    // ⨆, ∮, ⨀, ⨁, ⨂ and ∐ each sit at two adjacent codes, and codes 80–87 repeat at 88–95. Both
    // copies give the same text.
    this[72] = "∮"; this[73] = "∮"
    this[74] = "⨀"; this[75] = "⨀"
    this[76] = "⨁"; this[77] = "⨁"
    this[78] = "⨂"; this[79] = "⨂"
    this[80] = "∑"; this[81] = "∏"; this[82] = "∫"
    this[83] = "⋃"; this[84] = "⋂"; this[85] = "⨄"
    this[86] = "⋀"; this[87] = "⋁"
    this[88] = "∑"; this[89] = "∏"; this[90] = "∫"; this[91] = "⋃"
    this[92] = "⋂"; this[93] = "⨄"; this[94] = "⋀"; this[95] = "⋁"
    this[96] = "∐"; this[97] = "∐"
    // Wide accents.
    this[98] = "ˆ"; this[99] = "ˆ"; this[100] = "ˆ"; this[101] = "˜"; this[102] = "˜"; this[103] = "˜"
    // Codes 104–111 are another set of brackets, floor, ceiling and brace marks, mapped like the
    // earlier copies.
    this[104] = "["; this[105] = "]"; this[106] = "⌊"; this[107] = "⌋"
    this[108] = "⌈"; this[109] = "⌉"; this[110] = "{"; this[111] = "}"
    // Radicals.
    this[112] = "√"; this[113] = "√"; this[114] = "√"; this[115] = "√"
    // Code 116 gives the bottom radical piece ⎷, while 112–115 all give √.
    this[116] = "⎷"
  }

  // ------------------------------------------------------------------
  // OMS — math symbols (cmsy / lmsy).
  // ------------------------------------------------------------------

  private val OMS = Array(128) { "" }.apply {
    // Code 0 gives U+2212 MINUS SIGN, not the ASCII hyphen, so a search for "-" will not find it.
    this[0] = "−"
    this[1] = "⋅"; this[2] = "×"; this[3] = "∗"; this[4] = "÷"
    this[5] = "⋄"
    this[6] = "±"; this[7] = "∓"
    this[8] = "⊕"; this[9] = "⊖"; this[10] = "⊗"; this[11] = "⊘"; this[12] = "⊙"
    this[13] = "◯"; this[14] = "∘"; this[15] = "∙"
    this[16] = "≍"; this[17] = "≡"
    this[18] = "⊆"; this[19] = "⊇"; this[20] = "≤"; this[21] = "≥"
    this[22] = "⪯"; this[23] = "⪰"
    this[24] = "∼"; this[25] = "≈"
    this[26] = "⊂"; this[27] = "⊃"; this[28] = "≪"; this[29] = "≫"
    this[30] = "≺"; this[31] = "≻"
    this[32] = "←"; this[33] = "→"; this[34] = "↑"; this[35] = "↓"
    this[36] = "↔"; this[37] = "↗"; this[38] = "↘"; this[39] = "\u2243"
    this[40] = "⇐"; this[41] = "⇒"; this[42] = "⇑"; this[43] = "⇓"; this[44] = "⇔"
    this[45] = "↖"; this[46] = "↙"
    this[47] = "∝"
    // Code 48 is a separate prime glyph, mapped to U+2032 rather than an apostrophe.
    this[48] = "′"; this[49] = "∞"
    this[50] = "∈"; this[51] = "∋"
    this[52] = "△"; this[53] = "▽"
    this[54] = "\u0338"                                     // negation slash, see negated()
    this[55] = ""                                           // mapsto bar
    this[56] = "∀"; this[57] = "∃"; this[58] = "¬"; this[59] = "∅"
    this[60] = "ℜ"; this[61] = "ℑ"
    this[62] = "⊤"; this[63] = "⊥"
    this[64] = "ℵ"
    // Calligraphic capitals.
    this[65] = "𝒜"
    // Unicode's mathematical script block leaves holes for B, E, F, H, I, L, M and R. Those
    // letters use the older letterlike symbols (ℬ, ℰ, ℱ, ℋ, ℐ, ℒ, ℳ, ℛ), while the rest use the
    // 𝒜-style code points.
    this[66] = "ℬ"
    this[67] = "𝒞"; this[68] = "𝒟"
    this[69] = "ℰ"; this[70] = "ℱ"; this[71] = "𝒢"; this[72] = "ℋ"; this[73] = "ℐ"
    this[74] = "𝒥"; this[75] = "𝒦"
    this[76] = "ℒ"; this[77] = "ℳ"
    this[78] = "𝒩"; this[79] = "𝒪"; this[80] = "𝒫"
    this[81] = "𝒬"; this[82] = "ℛ"
    this[83] = "𝒮"; this[84] = "𝒯"; this[85] = "𝒰"
    this[86] = "𝒱"; this[87] = "𝒲"; this[88] = "𝒳"
    this[89] = "𝒴"; this[90] = "𝒵"
    this[91] = "∪"; this[92] = "∩"
    this[93] = "⊎"
    this[94] = "∧"; this[95] = "∨"
    this[96] = "⊢"; this[97] = "⊣"
    // Codes 98–111 hold delimiters that also appear in OMX, and both tables give the same
    // characters for them.
    this[98] = "⌊"; this[99] = "⌋"; this[100] = "⌈"; this[101] = "⌉"
    this[102] = "{"; this[103] = "}"; this[104] = "⟨"; this[105] = "⟩"
    this[106] = "|"
    this[107] = "‖"
    this[108] = "↕"; this[109] = "⇕"
    this[110] = "\\"
    this[111] = "≀"
    this[112] = "√"
    this[113] = "⨿"
    this[114] = "∇"; this[115] = "∫"
    this[116] = "⊔"; this[117] = "⊓"
    this[118] = "⊑"; this[119] = "⊒"
    this[120] = "§"
    this[121] = "†"; this[122] = "‡"; this[123] = "¶"
    this[124] = "♣"; this[125] = "♢"; this[126] = "♡"; this[127] = "♠"
  }

  // ------------------------------------------------------------------
  // OML — math italic (cmmi / lmmi).
  // ------------------------------------------------------------------

  private val OML = Array(128) { "" }.apply {
    this[0] = "Γ"; this[1] = "Δ"; this[2] = "Θ"; this[3] = "Λ"; this[4] = "Ξ"
    this[5] = "Π"; this[6] = "Σ"; this[7] = "\u03a5"
    this[8] = "Φ"; this[9] = "Ψ"; this[10] = "Ω"
    // Code 15 gives lunate ϵ while 34 gives ε, and 30 gives ϕ while 39 gives φ. This keeps the
    // font's two variants of each letter distinct in the text.
    this[11] = "α"; this[12] = "β"; this[13] = "γ"; this[14] = "δ"; this[15] = "ϵ"
    this[16] = "ζ"; this[17] = "η"; this[18] = "θ"; this[19] = "ι"
    this[20] = "κ"; this[21] = "λ"; this[22] = "μ"; this[23] = "ν"; this[24] = "ξ"; this[25] = "π"
    this[26] = "ρ"; this[27] = "σ"; this[28] = "τ"; this[29] = "υ"; this[30] = "ϕ"; this[31] = "χ"
    this[32] = "ψ"; this[33] = "ω"
    this[34] = "ε"; this[35] = "ϑ"; this[36] = "ϖ"
    this[37] = "ϱ"
    this[38] = "ς"; this[39] = "\u03c6"
    this[40] = "↼"; this[41] = "↽"; this[42] = "⇀"; this[43] = "⇁"; this[44] = ""
    this[46] = "▹"; this[47] = "◃"
    // Oldstyle digits.
    this[48] = "0"; this[49] = "1"; this[50] = "2"; this[51] = "3"; this[52] = "4"
    // Oldstyle figures become plain ASCII digits: 48 gives "0" and 57 gives "9".
    this[53] = "5"; this[54] = "6"; this[55] = "7"; this[56] = "8"; this[57] = "9"
    this[58] = "."; this[59] = ","
    this[60] = "<"; this[61] = "/"; this[62] = ">"
    this[63] = "⋆"; this[64] = "∂"
    // Letters sit at their ASCII positions (65 is "A", 97 is "a") and map to plain Latin letters,
    // so the italic shape is not part of the text.
    this[65] = "A"; this[66] = "B"; this[67] = "C"; this[68] = "D"; this[69] = "E"
    this[70] = "F"; this[71] = "G"; this[72] = "H"; this[73] = "I"; this[74] = "J"
    this[75] = "K"; this[76] = "L"; this[77] = "M"; this[78] = "N"; this[79] = "O"
    this[80] = "P"; this[81] = "Q"; this[82] = "R"; this[83] = "S"; this[84] = "T"
    this[85] = "U"; this[86] = "V"; this[87] = "W"; this[88] = "X"; this[89] = "Y"; this[90] = "Z"
    this[91] = "♭"
    this[92] = "♮"
    this[93] = "♯"
    this[94] = "⌣"
    this[95] = "⌢"
    this[96] = "ℓ"
    this[97] = "a"; this[98] = "b"; this[99] = "c"; this[100] = "d"; this[101] = "e"
    this[102] = "f"; this[103] = "g"; this[104] = "h"; this[105] = "i"; this[106] = "j"
    this[107] = "k"; this[108] = "l"; this[109] = "m"; this[110] = "n"; this[111] = "o"
    this[112] = "p"; this[113] = "q"; this[114] = "r"; this[115] = "s"; this[116] = "t"
    this[117] = "u"; this[118] = "v"; this[119] = "w"; this[120] = "x"; this[121] = "y"; this[122] = "z"
    // Codes 123 and 124 give dotless ı and ȷ as their own code points rather than plain i and j.
    this[123] = "ı"; this[124] = "ȷ"
    this[125] = "℘"
  }
}
