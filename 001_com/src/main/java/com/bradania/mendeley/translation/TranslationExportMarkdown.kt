/*
 * Builds the Markdown export of a translated paper. compose writes a header with the title,
 * languages, makers, date, any untranslated count and a note. It then walks the reading items,
 * writing each translation unit once, at its last block, and each equation that has kept LaTeX as
 * display math. makerName and keptFormulaLaTeX prepare values the caller passes back through
 * Labels and Input. caution picks the warning placed under a translated unit.
 */
package com.bradania.mendeley.translation

import com.bradania.desktop.reading.ReadingItem
import com.bradania.mendeley.ai.FormulaLaTeXStore

/**
 * The Markdown half of a translation export: the paper in reading order, each unit in its
 * translation (or its original where none was made), headed by the languages, the makers and the
 * export date. The fixed words come from the surface as [Labels].
 */
object TranslationExportMarkdown {

    /** How the surface names each kind of maker; [modelNames] maps an on-device model id to its name. */
    class MakerWords(
        val device: String,
        val system: String,
        val ownKey: String,
        val pc: String,
        val modelNames: Map<String, String>,
    )

    /** The document's fixed words. */
    class Labels(
        val languages: (from: String, to: String) -> String,
        val engine: (names: String) -> String,
        val exported: (date: String) -> String,
        val untranslated: (missing: Int, total: Int) -> String,
        val note: String,
        val cautionMath: String,
        val cautionQuantity: String,
        val cautionCut: String,
        val makerName: (TranslationExportMaker) -> String,
    )

    /** What one export writes: the paper's [items] in reading order and their translation [units]. */
    class Input(
        val title: String,
        val items: List<ReadingItem>,
        val units: List<ReadingTranslationUnit>,
        val texts: TranslationExportTexts,
        val from: String,
        val to: String,
        val date: String,
        /** Formula id → the LaTeX kept for it, written in place of the formula. */
        val formulaLaTeX: Map<String, String>,
    )

    /** The LaTeX kept for the formulas of [paper], by formula id. */
    fun keptFormulaLaTeX(paper: String, store: FormulaLaTeXStore): Map<String, String> =
        store.entries(paper).mapValues { it.value.latex }.filterValues { it.isNotBlank() }

    /** The display name of [maker]; an on-device model is named after the model when it is known. */
    fun makerName(maker: TranslationExportMaker, words: MakerWords): String = when (maker) {
        is TranslationExportMaker.ThisDevice -> words.modelNames[maker.model]?.let { "${words.device} ($it)" } ?: words.device
        // System is a single object, so it is matched by equality rather than by type.
        TranslationExportMaker.System -> words.system
        is TranslationExportMaker.OwnKey -> words.ownKey
        is TranslationExportMaker.Elsewhere -> words.modelNames[maker.model]?.let { "${words.pc} ($it)" } ?: words.pc
    }

    /**
     * Labels supplies every fixed phrase, so the structure here stays the same whatever the
     * surface language.
     */
    fun compose(input: Input, labels: Labels): String {
        val texts = input.texts
        val out = StringBuilder()
        out.append("# ").append(oneLine(input.title)).append("\n\n")
        // The two trailing spaces force a Markdown line break, so the languages, engine and date
        // lines stay separate within one paragraph.
        out.append(labels.languages(input.from, input.to)).append("  \n")
        // Makers are named most frequent first, each once.
        val makers = texts.makersByShare.map(labels.makerName).distinct()
        // With no makers recorded, the engine line is left out entirely.
        if (makers.isNotEmpty()) out.append(labels.engine(makers.joinToString(", "))).append("  \n")
        out.append(labels.exported(input.date)).append('\n')
        val missing = texts.untranslatedCount(input.units)
        // The untranslated count appears only when at least one unit lacks a translation, as its
        // own paragraph.
        if (missing > 0) out.append('\n').append(labels.untranslated(missing, input.units.size)).append('\n')
        // The note becomes a block quote; oneLine keeps a multi-line note inside a single quote
        // line.
        out.append("\n> ").append(oneLine(labels.note)).append("\n")

        // A unit is written where its last block stands, so a joined paragraph comes out once.
        val unitAtTail = HashMap<String, ReadingTranslationUnit>()
        // When two units end on the same block, the later unit in the list replaces the earlier
        // one.
        for (unit in input.units) unit.blockIDs.lastOrNull()?.let { unitAtTail[it] = unit }
        for (item in input.items) {
            val latex = input.formulaLaTeX[item.id]
            // An equation with kept LaTeX is written as a $$ block even if no unit ends on it. An
            // equation without LaTeX falls through to the unit path.
            if (item.type == "equation" && latex != null) {
                out.append("\n$$\n").append(latex.trim()).append("\n$$\n")
                continue
            }
            // Items that are no unit's last block are skipped, including the earlier blocks of a
            // joined paragraph.
            val unit = unitAtTail[item.id] ?: continue
            // A blank translation counts as none: the original text is written and no caution
            // follows.
            val translation = texts.entries[unit.id]?.trim()?.takeIf { it.isNotEmpty() }
            val body = oneLine(translation ?: unit.text)
            out.append('\n')
            // Headings get one more # than their level, kept between 2 and 6, so level 1 gives
            // "##" and level 9 gives "######". Figures and tables are set in italics.
            when (item.type) {
                "heading" -> out.append("#".repeat((item.level + 1).coerceIn(2, 6))).append(' ').append(body)
                "figure", "table" -> out.append('*').append(body).append('*')
                else -> out.append(body)
            }
            out.append('\n')
            // A caution, when there is one, follows the unit as its own block quote.
            caution(unit, translation, texts, labels)?.let { out.append("\n> ").append(it).append('\n') }
        }
        return out.toString()
    }

    /** The caution a translated unit carries: cut short, formulas or quantities changed. */
    private fun caution(
        unit: ReadingTranslationUnit,
        translation: String?,
        texts: TranslationExportTexts,
        labels: Labels,
    ): String? {
        translation ?: return null
        // A cut unit takes the cut caution, and the formula and quantity checks are skipped.
        if (unit.id in texts.cutUnits) return labels.cautionCut
        // Both formula outcomes share the math caution; any other result adds no caution.
        return when (TranslationPageOverlayLayout.translationCaution(unit, translation)) {
            TranslationPageOverlayLayout.TranslationCaution.FORMULAS_UNPAINTED,
            TranslationPageOverlayLayout.TranslationCaution.MATH_CHANGED -> labels.cautionMath
            TranslationPageOverlayLayout.TranslationCaution.QUANTITY_CHANGED -> labels.cautionQuantity
            else -> null
        }
    }

    /** Line breaks inside a paragraph would end it in Markdown; they become spaces. */
    private fun oneLine(text: String): String = text.replace(Regex("\\s*[\\r\\n]+\\s*"), " ").trim()
}
