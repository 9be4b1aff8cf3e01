package com.bradania.mendeley.ai

import android.content.Context
import com.bradania.mendeley.observability.DiagnosticLog
import com.bradania.mendeley.reading.ScriptRun
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.math.sqrt

object FormulaLaTeX {

    /** The reply's token limit. */
    const val MAX_TOKENS = 2048

    /** Replies longer than this are taken as unreadable. */
    const val MAX_LENGTH = 6000

    /** The largest picture, in pixels, that [pixelsPerPoint] allows. */
    const val MAX_PIXELS = 1_500_000f

    /** The highest render density, in pixels per point. */
    const val MAX_PIXELS_PER_POINT = 5.5555555f

    /** The margin, in points, drawn around the formula's own box. */
    const val PAD_PT = 4f

    /**
     * The density to render a formula's padded box at: at most
     * [MAX_PIXELS_PER_POINT], and capped so the picture stays within
     * [MAX_PIXELS].
     */
    fun pixelsPerPoint(
        widthPt: Float,
        heightPt: Float,
        padPt: Float = PAD_PT,
    ): Float {
        val area = (widthPt + 2 * padPt) * (heightPt + 2 * padPt)
        if (area <= 0f) return MAX_PIXELS_PER_POINT
        return min(MAX_PIXELS_PER_POINT, sqrt(MAX_PIXELS / area))
    }

    /**
     * The Convert menu item is offered only outside mainland settings and
     * when an endpoint is ready.
     */
    fun isOffered(settings: OwnKeySettings? = OwnKey.live): Boolean =
        settings != null && !settings.isMainland() && settings.readyEndpoint() != null

    /**
     * Whether the card speaks of its conversions at all: only outside
     * mainland settings and when the settings offer the feature.
     */
    fun isSpokenOf(settings: OwnKeySettings? = OwnKey.live): Boolean =
        settings != null && !settings.isMainland() && settings.isOffered

    val INSTRUCTIONS: String = listOf(
        "You transcribe one displayed mathematical formula from a picture of a page of a scientific paper into LaTeX.",
        "Reply with the LaTeX body only, as it would go between \$\$ and \$\$: no \$\$, no \\[ \\], no equation or align environment around it, no code fences, no explanation, no reasoning.",
        "Use standard LaTeX math commands (amsmath). For several aligned lines use \\begin{aligned} ... \\end{aligned} inside the body.",
        "Read the formula from the picture. The text that comes with it is what the PDF's text layer holds: it may be out of order, miss symbols or split sub- and superscripts. Use it only to confirm characters.",
        "If the picture shows an equation number, end the body with \\tag{n} using that number; otherwise add no \\tag.",
        "If the picture holds no formula, reply with exactly: NO_FORMULA",
    ).joinToString("\n")

    /** What the card asks: the picture and the characters the text layer holds. */
    fun userTurn(card: FormulaCard): String {
        val parts = mutableListOf(
            "The formula's text as the PDF gives it (sub- and superscripts marked _{...} and ^{...}):",
            hint(card.text, card.scripts),
        )
        numberText(card.number)?.let { parts += "Equation number printed beside it: ($it)" }
        return parts.joinToString("\n")
    }

    /**
     * The text with its script runs written inline as ^{...} and _{...}.
     * A run that is empty, runs past the text or overlaps an earlier one
     * is skipped, so the earlier one wins.
     */
    fun hint(text: String, scripts: List<ScriptRun>): String {
        val out = StringBuilder()
        var at = 0
        for (run in scripts.sortedBy { it.start }) {
            val start = run.start
            val end = run.start + run.length
            if (start < at || run.length <= 0 || end > text.length) continue
            out.append(text, at, start)
            out.append(if (run.superscript) "^{" else "_{")
            out.append(text, start, end)
            out.append('}')
            at = end
        }
        out.append(text, at, text.length)
        return out.toString()
    }

    fun numberText(number: String?): String? =
        number?.trim('(', ')', '[', ']', ' ', '\u00A0')?.takeIf { it.isNotEmpty() }

    /**
     * What the model is believed to have replied: the LaTeX, unwrapped and
     * numbered, prose, or nothing readable at all.
     */
    sealed class Cleaned {
        data class LaTeX(val latex: String) : Cleaned()
        /** The reply was prose; [mentionsPictures] tells whether it speaks of the picture. */
        data class Prose(val mentionsPictures: Boolean) : Cleaned()
        data object Unreadable : Cleaned()
    }

    fun cleaned(reply: String, number: String?): Cleaned {
        var s = OwnKeyClient.withoutThinking(reply)
        // Only the first fenced block, if there is one, is kept.
        firstFencedBlock(s)?.let { s = it }
        s = s.replace("```", "").trim()
        s = withoutLeadingLabel(s)
        // Peeling a few layers forgives a model that stacks delimiters
        // (dollars around a display, for instance).
        repeat(3) {
            val inner = unwrapped(s)
            if (inner == s) return@repeat
            s = inner
        }
        s = LABEL.replace(s, "").trim()
        if (s.isEmpty() || s == "NO_FORMULA" || s.length > MAX_LENGTH) {
            return Cleaned.Unreadable
        }
        // Numbered only once the reply is known to be a formula.
        if (looksLikeProse(s)) return Cleaned.Prose(mentionsPictures(s))
        if (!bracesClose(s)) return Cleaned.Unreadable
        numberText(number)?.let {
            if ("\\tag" !in s) s = "$s \\tag{$it}"
        }
        return Cleaned.LaTeX(s)
    }

    private val LABEL = Regex("\\\\label\\s*\\{[^{}]*\\}")

    private val FENCE = Regex("```[ \\t]*(?:latex|tex|math)?[ \\t]*\\n?([\\s\\S]*?)```", RegexOption.IGNORE_CASE)

    private fun firstFencedBlock(s: String): String? =
        FENCE.find(s)?.groupValues?.get(1)?.trim()

    private val LEADING_LATEX = Regex("^(?i:latex)\\s*:\\s*")

    /** "LaTeX:" at the head, or a lead-in sentence standing above the formula. */
    private fun withoutLeadingLabel(s: String): String {
        var text = LEADING_LATEX.replace(s, "")
        val lines = text.split("\n")
        val head = lines.first()
        if (lines.size > 1 && head.trim().endsWith(":") && "\\" !in head) {
            text = lines.drop(1).joinToString("\n")
        }
        return text.trim()
    }

    /** One wrapper layer off [text], if it is there: delimiters, or a whole display. */
    fun unwrapped(text: String): String {
        val t = text.trim()
        for ((open, close) in listOf("\$\$" to "\$\$", "\\[" to "\\]", "\\(" to "\\)")) {
            if (t.startsWith(open) && t.endsWith(close) && t.length >= open.length + close.length) {
                return t.substring(open.length, t.length - close.length).trim()
            }
        }
        // Single dollars count only as a pair.
        if (t.startsWith("\$") && t.endsWith("\$") && t.length > 2 && t.count { it == '$' } == 2) {
            return t.substring(1, t.length - 1).trim()
        }
        val plain = listOf("equation", "equation*", "displaymath", "math", "multline", "multline*")
        val aligned = listOf("align", "align*", "eqnarray", "eqnarray*", "flalign", "flalign*")
        val gathered = listOf("gather", "gather*")
        for ((set, becomes) in listOf(plain to null, aligned to "aligned", gathered to "gathered")) {
            for (name in set) {
                val open = "\\begin{$name}"
                val close = "\\end{$name}"
                if (t.startsWith(open) && t.endsWith(close) && t.length >= open.length + close.length) {
                    val inner = t.substring(open.length, t.length - close.length).trim()
                    return if (becomes == null) inner else "\\begin{$becomes}\n$inner\n\\end{$becomes}"
                }
            }
        }
        return t
    }

    /**
     * Whether the reply is a sentence rather than a formula: any CJK
     * character, or at least four words making up at least half of the
     * pieces.
     *
     * The prose words a formula legitimately carries inside its own markup
     * (\text{...}, \operatorname{...}) do not count, and neither does a bare
     * command such as \alpha.
     */
    fun looksLikeProse(text: String): Boolean {
        var s = WORDS_OF_A_FORMULA.replace(text, " ")
        s = COMMAND.replace(s, " ")
        // An ideograph left outside the markup is taken as a sentence.
        if (s.codePoints().anyMatch(::isCJK)) return true
        var words = 0
        var runs = 0
        s.split(Regex("\\s+")).forEach { token ->
            if (token.isEmpty()) return@forEach
            runs++
            val word = token.trim { it in WORD_EDGES }
            if (word.length >= 2 && word.all { it.isLetter() || it == '\'' || it == '\u2019' }) words++
        }
        return words >= 4 && words * 2 >= runs
    }

    private val WORDS_OF_A_FORMULA = Regex(
        "\\\\(?:text|textrm|textit|textbf|textsf|texttt|textnormal|mathrm|mathit|mathbf|" +
            "mathsf|mathtt|mathcal|mathbb|mathfrak|mathscr|boldsymbol|operatorname\\*?|mbox|hbox)" +
            "\\s*\\{[^{}]*\\}",
    )

    private val COMMAND = Regex("\\\\[A-Za-z]+")

    private const val WORD_EDGES = ".,;:!?\"\u201C\u201D\u2018\u2019"

    /** Kana, CJK ideographs, Hangul syllables and CJK compatibility ideographs. */
    private fun isCJK(codePoint: Int): Boolean =
        codePoint in 0x3040..0x30FF ||
            codePoint in 0x3400..0x4DBF ||
            codePoint in 0x4E00..0x9FFF ||
            codePoint in 0xAC00..0xD7AF ||
            codePoint in 0xF900..0xFAFF

    /** Whether the text speaks of a picture, as a model that cannot see one does. */
    fun mentionsPictures(text: String): Boolean {
        val lower = text.lowercase()
        return WORDS_ABOUT_PICTURES.any(lower::contains)
    }

    private val WORDS_ABOUT_PICTURES = listOf(
        "image", "picture", "photo", "see ", "view", "vision",
        "\u56FE\u7247", "\u56FE\u50CF", "\u753B\u50CF", "\u5716\u7247",
        "\u770B\u4E0D\u5230", "\u898B\u3048", "\uC774\uBBF8\uC9C0",
    )

    /** Whether the unescaped braces balance. */
    fun bracesClose(text: String): Boolean {
        var depth = 0
        var escaped = false
        for (c in text) {
            when {
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '{' -> depth++
                c == '}' -> if (--depth < 0) return false
            }
        }
        return depth == 0
    }

    data class Converted(val latex: String, val model: String)

    class Failure(val kind: Kind, cause: Throwable? = null) : Exception(kind.name, cause) {
        enum class Kind {
            /** No endpoint is ready. */
            NOT_READY,
            /** The user declined the request. */
            DECLINED,
            /** The model could not read the picture. */
            IMAGES_UNSUPPORTED,
            /** The reply carried no formula. */
            UNREADABLE,
            /** The request failed. */
            PROVIDER,
        }
    }

    /** Asks the ready endpoint to transcribe the formula's picture into LaTeX. */
    suspend fun convert(
        card: FormulaCard,
        png: ByteArray,
        settings: OwnKeySettings? = OwnKey.live,
        client: OwnKeyClient = OwnKeyClient(),
    ): Converted {
        if (!isOffered(settings)) throw Failure(Failure.Kind.NOT_READY)
        val answer = try {
            OwnKeyGate.complete(
                INSTRUCTIONS,
                userTurn(card),
                MAX_TOKENS,
                settings,
                client,
                listOf(OwnKeyClient.Image(png)),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: OwnKeyGate.Failure) {
            throw if (e.reason == OwnKeyGate.Failure.Reason.DECLINED) {
                Failure(Failure.Kind.DECLINED, e)
            } else {
                Failure(Failure.Kind.NOT_READY, e)
            }
        } catch (e: OwnKeyClient.Failure) {
            // The one failure a caller should word differently: this provider
            // cannot answer the question asked of it.
            if (e.kind == OwnKeyClient.Failure.Kind.IMAGES_UNSUPPORTED) {
                DiagnosticLog.record("formula-latex", "the model read no picture")
                throw Failure(Failure.Kind.IMAGES_UNSUPPORTED, e)
            }
            throw Failure(Failure.Kind.PROVIDER, e)
        } catch (e: Exception) {
            // Anything else is reported as a generic network failure.
            throw Failure(
                Failure.Kind.PROVIDER,
                OwnKeyClient.Failure(OwnKeyClient.Failure.Kind.NETWORK),
            )
        }
        val latex = when (val reply = cleaned(answer.text, card.number)) {
            is Cleaned.LaTeX -> reply.latex
            // Prose that speaks of the picture means the model could not see it.
            is Cleaned.Prose -> {
                if (reply.mentionsPictures) {
                    DiagnosticLog.record("formula-latex", "the model said it cannot see the picture")
                    throw Failure(Failure.Kind.IMAGES_UNSUPPORTED)
                }
                DiagnosticLog.record("formula-latex", "the reply was not LaTeX")
                throw Failure(Failure.Kind.UNREADABLE)
            }
            Cleaned.Unreadable -> {
                DiagnosticLog.record("formula-latex", "the reply was not LaTeX")
                throw Failure(Failure.Kind.UNREADABLE)
            }
        }
        return Converted(latex, answer.endpoint.displayName)
    }

    fun cachedLaTeX(context: Context, paper: String, formulaId: String): String? =
        cachedLaTeX(FormulaLaTeXStore.forAccounts(context), paper, formulaId)

    fun cachedLaTeX(store: FormulaLaTeXStore, paper: String, formulaId: String): String? =
        store.latex(paper, formulaId)

    /**
     * A cost estimate for a card, before any request: the image's tokens
     * from its pixel count (between 85 and 1600), three times the card's
     * text, the instructions, and 60 more.
     */
    fun estimatedTokens(card: FormulaCard, pixels: Int): Int {
        val image = minOf(1600, maxOf(85, pixels / 750))
        return image + PromptBudget.tokens(INSTRUCTIONS) + PromptBudget.tokens(card.text) * 3 + 60
    }
}
