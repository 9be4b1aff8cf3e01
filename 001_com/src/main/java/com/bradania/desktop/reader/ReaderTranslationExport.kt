package com.bradania.desktop.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.snapshotFlow
import com.bradania.desktop.export.ExportChooser
import com.bradania.desktop.export.HandOffNotice
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reading.ReadingTranslationWiring
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.desktop.translation.translationAILabel
import com.bradania.mendeley.ai.FormulaLaTeXStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.PdfContentHash
import com.bradania.mendeley.reading.SourceBlock
import com.bradania.mendeley.translation.OverlayAst
import com.bradania.mendeley.translation.ParagraphTranslationStore
import com.bradania.mendeley.translation.ReadingTranslationSession
import com.bradania.mendeley.translation.ReadingTranslationState
import com.bradania.mendeley.translation.ReadingTranslationUnits
import com.bradania.mendeley.translation.SlideDeckLines
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.translation.TranslationExportMarkdown
import com.bradania.mendeley.translation.TranslationExportSource
import com.bradania.mendeley.translation.TranslationExportTexts
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.mendeley.translation.TranslationPageTurns
import com.bradania.mendeley.translation.TranslationSourceLanguage
import com.bradania.mendeley.translation.TranslationTarget
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Translation export for the desktop reader: writes the open paper's translation as a PDF +
 * Markdown pair into a chosen folder.
 */
object ReaderTranslationExport {

/**
 * Written export files. [painted] counts the distinct translation units laid out in the PDF plan;
 * [untranslated] counts the units left without a translation.
 */
class Written(
        val pdf: File,
        val markdown: File,
        val untranslated: Int,
        val painted: Int,
)

/** Busy key of the hand-off job that runs an export. */
const val BUSY_KEY = "reader.translationExport.busy"

/**
 * Export the open paper's translation to a chosen folder. Does nothing without a target language,
 * when the paywall refuses, or when the folder chooser is cancelled. Pending translation saves are
 * flushed first so the export sees them.
 */
fun export(state: ReaderState) {
    val language = TranslationTarget.translating?.code ?: return
    if (
        !Paywall.requireOnPaper(
            Analytics.PaywallGate.TRANSLATION,
            Paywall.isFreeToUse(state.paper),
        )
    ) return
    val folder = ExportChooser.directory(Strings.get("export.chooser.folder")) ?: return
    // Both live sessions are flushed before the hand-off so stored translations include edits
    // still pending in memory.
    state.translationPaintMade?.session?.flushSave()
    state.readingTranslationLive?.session?.flushSave()
    // The job result becomes the status text; a null from write (nothing translated) leaves no
    // finished message.
    state.handOff.run(
        BUSY_KEY,
        "export.error.write",
    ) { write(state, folder, language)?.let { HandOffNotice(statusText(it.untranslated)) } }
}

/** The finished-export message; mentions the untranslated count when there is one. */
fun statusText(untranslated: Int): String =
    if (untranslated > 0) Strings.get("reader.translationExport.donePartial", untranslated)
    else Strings.get("reader.translationExport.done")

/** The translation store; null ⇒ no stored translations to look up. */
internal val store: ParagraphTranslationStore?
    get() = ReadingTranslationWiring.app.store

/**
 * Content sha1 of [file], cached per path and keyed by size + modification time. A failed hash
 * yields an empty string.
 */
private suspend fun contentSha1(file: File): String {
    val stamp = file.length() to file.lastModified()
    // A hit counts only when both size and modification time still match; any change to the file
    // forces a fresh hash.
    synchronized(hashes) { hashes[file.path] }?.let { (seen, sha1) ->
        if (seen == stamp) return sha1
    }
    // A hash failure is cached as an empty string under the same stamp, so it is not retried until
    // the file changes.
    val sha1 = runCatching { PdfContentHash.sha1(file) }.getOrDefault("")
    synchronized(hashes) {
        // Crude bound on the cache: past 64 paths the whole map is dropped rather than evicting
        // single entries.
        if (hashes.size > 64) hashes.clear()
        hashes[file.path] = stamp to sha1
    }
    return sha1
}

/**
 * Maps file path to ((length, lastModified), sha1); every access is synchronized on this map
 * because callers run on different dispatchers.
 */
private val hashes = HashMap<String, Pair<Pair<Long, Long>, String>>()

/** The live translation [state] + its [session] in one object for the export choosers. */
class Live(val state: ReadingTranslationState, val session: ReadingTranslationSession)

/** The open paper's live translation states whose target is [language]. */
internal fun liveStates(state: ReaderState, language: String): List<ReadingTranslationState> = buildList {
    // Only live states whose session targets the requested language are included, so a session in
    // another language is never exported.
    state.translationPaintMade?.takeIf { it.session.target.code == language }?.let { add(it.translation) }
    state.readingTranslationLive?.takeIf { it.session.target.code == language }?.let { add(it.state) }
}

/** Is there a translation into [language] to export, live or stored? */
suspend fun offered(state: ReaderState, language: String): Boolean {
    // Live text wins first, so a translation not yet saved still counts as offered without
    // touching the store.
    if (liveStates(state, language).any { it.snapshotForStore().texts.isNotEmpty() }) return true
    val store = store ?: return false
    val sha1 = contentSha1(state.paper.file)
    return withContext(Dispatchers.IO) { offeredFileEntries(store, sha1, language) }
}

/**
 * Write the translation's PDF + Markdown pair into [dir]. Returns null when there is nothing
 * translated to export.
 */
suspend fun write(state: ReaderState, dir: File, language: String): Written? {
    // Without this, waitForEnvelope could wait on a structure pass that was never started.
    state.ensureStructure() // make sure the structure pass has run before waiting for its output
    // Failed ends the wait with no envelope; that surfaces as a write error rather
    // than an empty export.
    val envelope = waitForEnvelope(state) ?: throw IOException("no layout")
    val readingItems = state.readingItems
    // Null unless the paper is a slide deck. Its text falls back to the envelope's source blocks
    // when the structure pass kept none.
    val paint: SlideDeckLines? =
        SlideDeckLines.forFile(state.paper.file, readingItems) {
            // Evaluated only when needed; it parses the same envelope's "ast" field that the
            // overlay parse reads below.
            state.readingSources.ifEmpty { SourceBlock.parseAll(JSONObject(envelope).getString("ast")) }
        }

    val units = ReadingTranslationUnits.units(readingItems, paint)
    val makerIds = TranslationExportSource.modelIds(TranslationModelStore.activeAIModel().id)
    val fileSha1 = contentSha1(state.paper.file)
    val tr = withContext(Dispatchers.IO) {
        TranslationExportTexts.gather(liveStates(state, language), store, fileSha1, language, makerIds, units)
    }
    // Returning null here means neither file is created when no unit has a translation.
    if (tr.isEmpty) return null

    // Parsing the envelope and composing the PDF plan run off the main thread.
    val (ast, turns) = withContext(Dispatchers.Default) {
        val overlay = OverlayAst.parse(JSONObject(envelope).getString("ast"))
        overlay to TranslationPageTurns.ofEnvelope(JSONObject(envelope))
    }
    val sourceByReadingId = readingItems.associate { it.id to it.sourceBlockId }
    val cautionLabel: TranslationAILabel? = translationAILabel()
    // Slide decks paint over the page backgrounds of the open document.
    val grounds = if (paint != null) state.document?.let { slidePaintGrounds(it) } else null
    val plan = withContext(Dispatchers.Default) {
        planLayout(grounds, ast, turns, sourceByReadingId, units, paint != null, tr, cautionLabel)
    }

    // A blank title falls back to the file name without extension, so the file stem is never built
    // from an empty title.
    val title = state.paper.title.trim().ifEmpty { state.paper.file.nameWithoutExtension }
    val locale = Strings.locale
    // The source language is detected from the unit texts rather than taken from the paper.
    val fromName = TranslationSourceLanguage.displayName(
        TranslationSourceLanguage.detect(units.map { it.text }), locale,
    )
    val toName = TranslationSourceLanguage.displayName(language, locale)
    val dateString = DateFormat.getDateInstance(DateFormat.LONG, locale).format(Date())
    // An empty file id falls back to the document id for the formula LaTeX lookup.
    val fileApiId = state.paper.fileId.ifEmpty { state.paper.documentId }
    val freed = TranslationExportMarkdown.keptFormulaLaTeX(
        fileApiId,
        FormulaLaTeXStore.forAccounts(DesktopPlatform.context),
    )
    val markdown = TranslationExportMarkdown.compose(
        TranslationExportMarkdown.Input(title, readingItems, units, tr, fromName, toName, dateString, freed),
        labels(),
    )

    val base = TranslationExportSource.fileStem(title, language)
    val pdf = File(dir, "$base.pdf")
    val md = File(dir, "$base.md")
    // The PDF is written before the Markdown; if the PDF write throws, no Markdown file is
    // produced.
    TranslationExportPdfDesktop.write(state.paper.file, pdf, plan, turns)
    withContext(Dispatchers.IO) { md.writeText(markdown) }
    // Painted = the distinct units the plan lays out.
    val paintedSlides = plan.map { it.unitId }.toSet().size
    return Written(pdf, md, tr.untranslatedCount(units), paintedSlides)
}

/** Wait for the structure pass to finish and return the envelope, or null if there is none. */
private suspend fun waitForEnvelope(state: ReaderState): String? {
    // Suspends until the status reaches one of the two terminal values; any other status keeps
    // it waiting.
    val status = snapshotFlow { state.readingStatus }.first {
        it == ReaderState.ReadingStatus.Ready ||
            it == ReaderState.ReadingStatus.Failed
    }
    return if (status == ReaderState.ReadingStatus.Ready) state.readingEnvelope else null
}

// The Markdown document's fixed words, resolved from this surface's strings.

fun labels(): TranslationExportMarkdown.Labels {
    val makers = TranslationExportMarkdown.MakerWords(
        Strings.get("reader.translationExport.by.device"),
        Strings.get("reader.translationExport.by.system"),
        Strings.get("reader.translationExport.by.ownKey"),
        Strings.get("reader.translationExport.by.pc"),
        TranslationExportSource.modelNames,
    )
    return TranslationExportMarkdown.Labels(
        { from, to -> Strings.get("reader.translationExport.md.languages", from, to) },
        { engine -> Strings.get("reader.translationExport.md.engine", engine) },
        { date -> Strings.get("reader.translationExport.md.exported", date) },
        { missing, total ->
            Strings.get("reader.translationExport.md.untranslated", missing, total)
        },
        Strings.get("reader.translationExport.md.note"),
        Strings.get("reader.translationExport.caution.math"),
        Strings.get("reader.translationExport.caution.quantity"),
        Strings.get("reader.translationExport.caution.cut"),
        { TranslationExportMarkdown.makerName(it, makers) },
    )
}

}

@Composable
internal fun rememberTranslationExportOffered(state: ReaderState): Boolean {
    // No active translation target means nothing to export, so the item stays hidden.
    val target = TranslationTarget.translating?.code
    val document = state.document
    val painted = state.translationPaintMade
    val paintedCount = painted?.translation?.snapshotForShare()?.size ?: 0
    val liveCount = state.readingTranslationLive?.state?.snapshotForShare()?.size ?: 0
    // The check reruns when the document, the target language, the number of painted or live
    // translation entries, or the paper file changes. Counts stand in as cheap keys, so adding a
    // translation re-evaluates the offer.
    val offered by produceState(false, document, target, paintedCount, liveCount, state.paper.file) {
        // A failed check counts as not offered.
        value = if (document == null || target == null) false
        else runCatching { ReaderTranslationExport.offered(state, target) }.getOrDefault(false)
    }
    return offered
}

@Composable
internal fun TranslationExportMenuItem(
    state: ReaderState,
    offered: Boolean,
    close: () -> Unit,
) {
    if (!offered) return
    DropdownMenuItem(
        text = { Text(Strings.get("reader.translationExport.menu")) },
        enabled = state.handOff.busy == null,
        onClick = { close(); ReaderTranslationExport.export(state) },
        leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
    )
}
