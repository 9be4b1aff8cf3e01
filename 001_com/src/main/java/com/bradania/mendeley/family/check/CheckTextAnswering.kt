package com.bradania.mendeley.family.check

import com.bradania.family.CheckLayout
import com.bradania.family.CheckTextAnswer
import com.bradania.family.CheckTextRequest
import java.io.File
import java.time.Instant

/**
 * Сводка готовности текстов под запросом: по прошлому ответу и состоянию
 * библиотеки/устройства собирает ответ — к каждой позиции ссылка на текст либо
 * статус. «Сейчас» передаётся аргументом.
 */
object CheckTextAnswering {

    /** Сборка сводки: ответ с пометой полноты и работа для фоновой достройки. */
    data class Settled(
        val answer: CheckTextAnswer,
        /** PDF без готового текста (без дублей по файлу) — на фоновую достройку. */
        val toBuild: List<CheckTextPaper>,
    )

    /**
     * Строит сводку по запросу. Позиция не из библиотеки — NOT_IN_LIBRARY, без
     * PDF — NO_PDF, без файла на устройстве — NOT_ON_DEVICE. Готовый текст
     * берётся из прошлого ответа или из кэша, иначе строится из структуры,
     * полученной от [structure], и записывается. Нет структуры — PENDING
     * (или UNREADABLE, если файл есть в [failed]).
     */
    fun settle(
        request: CheckTextRequest,
        edition: String,
        root: File,
        library: CheckTextLibraryIndex,
        previous: CheckTextAnswer?,
        failed: Set<String> = emptySet(),
        now: Instant = Instant.now(),
        contentSha1: (CheckTextPaper) -> String?,
        structure: (CheckTextPaper, String) -> String?,
    ): Settled {
        val items = ArrayList<CheckTextAnswer.Item>()
        val toBuild = ArrayList<CheckTextPaper>()
        /**
         * Earlier items are matched by their position in the request, so reuse only holds if the
         * request keeps the same order.
         */
        val before = previous?.papers.orEmpty().associateBy { it.index }
        request.papers.forEachIndexed { index, ref ->
            if (!ref.isAnsweredBy(edition)) return@forEachIndexed
            // The library reference is tried before the DOI. A position with neither becomes
            // NOT_IN_LIBRARY.
            val paper = ref.ref?.let(library::paper) ?: ref.doi?.let(library::paper)
                ?: run {
                    items += CheckTextAnswer.Item(index, ref.ref, ref.doi, CheckTextAnswer.Status.NOT_IN_LIBRARY)
                    return@forEachIndexed
                }
            // An empty library DOI is treated as missing, and the DOI from the request is used
            // instead.
            val doi = paper.doi?.takeIf(String::isNotEmpty) ?: ref.doi
            val fileId = paper.fileId ?: run {
                items += paper.item(index, doi, CheckTextAnswer.Status.NO_PDF)
                return@forEachIndexed
            }
            val sha = contentSha1(paper) ?: run {
                items += paper.item(index, doi, CheckTextAnswer.Status.NOT_ON_DEVICE)
                return@forEachIndexed
            }
            val file = CheckLayout.paperText(paper.ref)
            val canonical = CheckTextFiles.textFile(edition, file, root)
            val old = before[index]
            // An earlier READY is reused only if the content hash and file name both match and the
            // text file still exists. Otherwise the cache is checked and the text may be rebuilt.
            if (old?.status == CheckTextAnswer.Status.READY && old.contentSha1 == sha &&
                old.file == file && canonical.isFile
            ) {
                // Marks the text as accessed before it is reported as ready.
                CheckTextFiles.touch(canonical, now) // отметка доступа к тексту
                items += paper.item(index, doi, CheckTextAnswer.Status.READY, file, sha)
                return@forEachIndexed
            }
            val current = CheckTextFiles.currentText(edition, paper.ref, sha, root)
            if (current != null) {
                // Marks the text as accessed, just like a reused READY text.
                CheckTextFiles.touch(current, now)
                items += paper.item(index, doi, CheckTextAnswer.Status.READY, file, sha)
                return@forEachIndexed
            }
            val ast = structure(paper, sha)
            if (ast == null) {
                when {
                    // A file that already failed is reported UNREADABLE and is not queued again,
                    // so it is not retried forever.
                    fileId in failed -> items += paper.item(index, doi, CheckTextAnswer.Status.UNREADABLE)
                    else -> {
                        items += paper.item(index, doi, CheckTextAnswer.Status.PENDING)
                        // If several positions point to the same PDF, it is queued once by fileId.
                        // Each of those positions still gets its own PENDING item.
                        if (toBuild.none { it.fileId == fileId }) toBuild += paper
                    }
                }
                return@forEachIndexed
            }
            when (val outcome = CheckPaperTextBuilder.make(
                ast, paper.ref, sha, doi, paper.title, paper.link, now,
            )) {
                is CheckPaperTextBuilder.Outcome.Text -> {
                    // A failed write is caught here and not thrown, so one bad file does not stop
                    // the other positions.
                    val written = runCatching {
                        CheckTextFiles.writeText(outcome.bytes, paper.ref, edition, root)
                    }.isSuccess
                    if (written) {
                        items += paper.item(index, doi, CheckTextAnswer.Status.READY, file, sha)
                    } else {
                        // Запись не удалась — позиция ждёт повторной сборки.
                        items += paper.item(index, doi, CheckTextAnswer.Status.PENDING)
                        if (toBuild.none { it.fileId == fileId }) toBuild += paper
                    }
                }
                CheckPaperTextBuilder.Outcome.Unreadable ->
                    items += paper.item(index, doi, CheckTextAnswer.Status.UNREADABLE)
                CheckPaperTextBuilder.Outcome.TooLarge ->
                    items += paper.item(index, doi, CheckTextAnswer.Status.TOO_LARGE)
            }
        }
        /**
         * Only PENDING makes an answer incomplete. NOT_ON_DEVICE still counts as complete, which
         * is why waits checks it separately.
         */
        val complete = items.none { it.status == CheckTextAnswer.Status.PENDING }
        return Settled(CheckTextAnswer(request.id, edition, now, complete, items), toBuild)
    }

    /**
     * Кладёт ответ в кэш. Не переписывает (`false`), когда `complete` и `papers`
     * совпадают с прошлым ответом; при ошибке записи тоже `false`.
     */
    fun write(answer: CheckTextAnswer, previous: CheckTextAnswer?, root: File): Boolean {
        // The timestamp is left out of this comparison. A rebuild with the same statuses and files
        // therefore does not rewrite the cache.
        if (previous != null && previous.complete == answer.complete &&
            previous.papers == answer.papers) return false
        return runCatching { CheckTextFiles.writeAnswer(answer, root) }.isSuccess
    }

    /** Ждать ли: ответ неполон или какой-то PDF ещё не на устройстве. */
    fun waits(answer: CheckTextAnswer): Boolean =
        !answer.complete || answer.papers.any { it.status == CheckTextAnswer.Status.NOT_ON_DEVICE }

    private fun CheckTextPaper.item(
        index: Int, doi: String?, status: CheckTextAnswer.Status,
        file: String? = null, contentSha1: String? = null,
    ) = CheckTextAnswer.Item(index, ref, doi, status, file, contentSha1)
}
