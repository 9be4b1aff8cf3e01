/*
 * Builds a reading card for each paper with an on-device text generator, hands each card to a
 * sidecar keeper, writes a per-paper card sheet under cards/, and rolls the cards up into a review
 * table in Markdown and CSV. It plugs into PaperBatch: prepare adds catalog metadata, begin
 * captures the labels, model and keeper for the run, extract turns each opened PDF into a
 * CardedPaper, and indexMarkdown and writeCompanions build the table files. The generator and
 * keeper come from constructor suppliers that default to the desktop singletons, so they can be
 * replaced.
 */
package com.bradania.desktop.export

import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.ai.DesktopPaperCards
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.ai.CardedPaper
import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.ai.PaperCardBuilder
import com.bradania.zotero.ai.PaperCardExport
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardLabels
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.mendeley.ai.TextGenerator
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingAstCache
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Runs [PaperCardBuilder] over many papers and rolls the reading cards up
 * into one table. The pipeline is [PaperBatch]'s; this type supplies the
 * extraction, the sidecar hand-off and the per-paper card sheets.
 */
class PaperCardBatch(
  scope: CoroutineScope,
  private val cards: () -> PaperCardSidecar.Keeper? = DesktopPaperCards::keeper,
  private val generator: () -> TextGenerator? = DesktopOnDeviceAI::generator,
) : PaperBatch<CardedPaper>(scope) {
  /** English until a run starts; [begin] replaces it with the localized labels. */
  private var labels = PaperCardLabels.ENGLISH
  /**
   * The generator the run holds, fixed by [begin]. An extraction without one
   * asks [generator] for a fresh instance.
   */
  private var model: TextGenerator? = null

  /** The sidecar keeper the run holds, fixed by [begin]. */
  private var keeper: PaperCardSidecar.Keeper? = null

  /**
   * Replaces the base class's index.md, so the table is written under its own name.
   */
  override val indexFileName: String get() = "review-table.md"

  /** Table cells carry title and author, so the catalog is read up front. */
  override suspend fun prepare(papers: List<OpenPaper>): List<OpenPaper> =
    SectionBatch.withCatalogMetadata(papers)

  /**
   * Labels, model and keeper are read once per run, so a language or generator change takes effect
   * at the next run.
   */
  override fun begin() {
    labels = localizedLabels()
    // Either value may be null; extract and keep then ask their suppliers again on each call.
    model = generator()
    keeper = cards()
  }

  /**
   * Every missing piece throws IOException, which extractSafely turns into a null row that the
   * table lists as failed.
   */
  override suspend fun extract(
    doc: OpenPdfDocument,
    paper: OpenPaper,
    dir: File,
    name: String,
  ): CardedPaper {
    // The reading AST comes through the cache keyed on the file id, so a paper read before is not
    // parsed again.
    val ast = ReadingAstCache.astJson(doc, paper.fileId, paper.file, FigureTableExtractor.cacheDir())
      ?: throw IOException("no readable structure")
    // The card is built from these paragraphs alone, so a paper without readable paragraphs yields
    // no card.
    val source = PaperCardBuilder.paragraphs(ast)
    // A generator fixed by begin is reused for every paper; without one, each extraction asks for
    // its own. A null card means the source had no paragraphs, and the paper fails with an
    // IOException.
    val card = PaperCardBuilder.card(source, model ?: generator() ?: throw IOException("no on-device model"))
      ?: throw IOException("no paragraphs to read")

    // The card is kept before the sheet is written, so a failure while
    // writing does not lose it.
    keep(paper, card)

    // relativeFile must match the path written below, cards/<name>.md under dir, since the table
    // links each row to it.
    val result =
      CardedPaper(
        fileId = paper.fileId,
        documentId = paper.documentId,
        groupId = paper.groupId,
        title = paper.title,
        authors = paper.metadata?.authors.orEmpty(),
        year = paper.metadata?.year,
        isSample = SamplePaper.isSample(paper),
        card = card,
        file = "cards/$name.md",
      )
    val cardDir = File(dir, "cards")
    val cardFile = File(cardDir, "$name.md")
    // The sheet uses the labels begin captured, or the English defaults if begin has not run.
    val markdown = PaperCardExport.cardMarkdown(result, labels)
    // The card sheet is written off the calling dispatcher; cards/ is created on demand, so the
    // first paper of a run makes the folder.
    withContext(Dispatchers.IO) {
      cardDir.mkdirs()
      // writeText writes UTF-8 and replaces any sheet a previous run left under the same name.
      cardFile.writeText(markdown)
    }
    // The result is returned only after both the sidecar hand-off and the sheet write have
    // finished.
    return result
  }

  /**
   * Writes the card to its sidecar through [PaperCardSidecar]. False when
   * there is no keeper; otherwise whatever the sidecar reports.
   */
  internal suspend fun keep(
    paper: OpenPaper,
    card: PaperCard,
    keeper: PaperCardSidecar.Keeper? = this.keeper ?: cards(),
  ): Boolean {
    // No keeper means the card is not kept, but extraction still goes on to write the sheet.
    keeper ?: return false
    // The paper's filehash is passed as contentSha1, along with its ids and sample flag, so the
    // sidecar can tie the card to this exact file.
    return PaperCardSidecar.keep(
      pdf = paper.file,
      documentId = paper.documentId,
      groupId = paper.groupId,
      isSample = SamplePaper.isSample(paper),
      card = card,
      contentSha1 = paper.filehash,
      keeper = keeper,
    )
  }

  override fun indexMarkdown(rows: List<Row<CardedPaper>>, dir: File): String {
    // Only papers with a card enter the table, in the order PaperCardExport.sorted gives.
    val results = PaperCardExport.sorted(rows.mapNotNull { it.result })
    // Rows without a result are listed by title as exclusions rather than dropped from the table.
    val failed = rows.filter { it.result == null }.map { it.paper.title }
    // The labels are the ones begin captured for this run, so the table matches the per-paper
    // sheets.
    return PaperCardExport.tableMarkdown(results, failed, labels)
  }

  override suspend fun writeCompanions(rows: List<Row<CardedPaper>>, dir: File) {
    // The CSV holds only papers that produced a card, in the same sorted order as the Markdown
    // table.
    val cards = PaperCardExport.sorted(rows.mapNotNull { it.result })
    // The CSV reuses the labels captured for this run, as the Markdown table does.
    val csv = PaperCardExport.tableCsv(cards, labels)
    withContext(Dispatchers.IO) { writeReviewTable(dir, csv) }
  }

  /**
   * Usage is recorded once per run, whatever the outcome.
   */
  override fun finished(outcome: Outcome<CardedPaper>) {
    // Called by PaperBatch.start once per run, after the outcome is published, whether the run
    // completed, was cancelled or failed.
    Analytics.featureUsed(Analytics.Feature.PAPER_CARDS, Analytics.Via.MENU, Analytics.Surface.LIBRARY)
  }

  /** The app-wide batch. */
  companion object {
    /** Created on first use. */
    val shared: PaperCardBatch by lazy {
      // SupervisorJob keeps one failed child from cancelling the shared scope and later runs.
      PaperCardBatch(CoroutineScope(SupervisorJob() + Dispatchers.Default))
    }

    /** Total paragraphs dropped across the cards of all finished papers. */
    fun dropped(outcome: Outcome<CardedPaper>): Int =
      outcome.done.sumOf { it.result?.card?.dropped ?: 0 }

    /**
     * provenance, provenanceOwnKey and page are fetched with the literal %1$s as their argument,
     * which leaves a placeholder in each label instead of a concrete value.
     */
    fun localizedLabels(): PaperCardLabels {
      fun s(key: String) = Strings.get(key)
      // fields maps every PaperCardField entry to the string key ai.cards.field.<key>, so a new
      // field needs a matching string.
      return PaperCardLabels(
        indexTitle = s("ai.cards.table.title"),
        paper = s("export.batch.index.paper"),
        authors = s("export.sections.column.authors"),
        year = s("export.sections.column.year"),
        card = s("ai.cards.card"),
        passages = s("ai.cards.passages"),
        failed = s("export.batch.index.failed"),
        provenance = Strings.get("ai.cards.provenance", "%1\$s"),
        provenanceOwnKey = Strings.get("ai.cards.provenanceOwnKey", "%1\$s"),
        page = Strings.get("ai.cards.page", "%1\$s"),
        fields = PaperCardField.entries.associateWith { s("ai.cards.field.${it.key}") },
      )
    }
  }
}
