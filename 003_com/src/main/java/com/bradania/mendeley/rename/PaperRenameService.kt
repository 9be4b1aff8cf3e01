/*
 * Turns a PDF's text and original filename into a proposed filename. Identifiers are extracted,
 * then resolved to metadata, optionally folded to ASCII, and fitted into the template by the
 * sanitizer. Having no identifiers or no resolution both return the shared UNIDENTIFIED outcome.
 * Every return of the suspending entry point goes through finish, so the optional Report sees each
 * outcome with its elapsed time. The non-suspending overload skips extraction and reporting when a
 * resolution already exists.
 */
package com.bradania.mendeley.rename

import java.text.Normalizer

/** Filename for an identified document. */
class PaperRenameService(
    var template: PaperFilenameTemplate,
    val resolver: PaperMetadataResolver,
    val asciiOnly: Boolean,
    val report: Report? = null,
) {
    /**
     * Builds the collaborators from stored settings; the resolver gets a RemotePaperLookup only
     * when networkLookup is set, and a null lookup otherwise.
     */
    constructor(
        settings: PaperRenameSettings,
        catalog: List<PaperCatalogEntry> = emptyList(),
        report: Report? = null,
    ) : this(
        template = PaperFilenameTemplate(settings.template),
        resolver = PaperMetadataResolver(
            catalog = catalog,
            lookup = if (settings.networkLookup) RemotePaperLookup() else null,
        ),
        asciiOnly = settings.asciiOnly,
        report = report,
    )

    data class Outcome(
        /** `null` → declined. */
        val filename: String?,
        val source: PaperMetadataResolver.Source?,
        /** The returned name equals the original filename. */
        val unchanged: Boolean,
    ) {
        companion object {
            /**
             * Shared result for both declining paths; unchanged is false, so a declined document
             * is not flagged as keeping its name.
             */
            val UNIDENTIFIED = Outcome(filename = null, source = null, unchanged = false)
        }
    }

    /** Receives each outcome together with how long it took. */
    fun interface Report {
        fun report(
            matched: PaperIdentifiers.Source?,
            resolved: PaperMetadataResolver.Source?,
            outcome: Outcome,
            elapsedMs: Long,
        )
    }

    suspend fun outcome(pdf: PaperPdfText?, originalFilename: String): Outcome {
        // Timing starts before extraction, so the reported time covers extraction, resolution and
        // composition.
        val started = System.nanoTime()
        val identifiers = PaperIdentifierExtractor.identifiers(pdf, originalFilename)
        if (identifiers.isEmpty()) {
            return finish(identifiers, started, Outcome.UNIDENTIFIED, resolved = null)
        }
        // A null resolution declines the same way as having no identifiers, but the report still
        // gets the extracted identifiers' source.
        val resolution = resolver.resolve(identifiers)
            ?: return finish(identifiers, started, Outcome.UNIDENTIFIED, resolved = null)
        return finish(
            identifiers,
            started,
            outcome(resolution, originalFilename),
            resolution.source,
        )
    }

    /** Composes the filename for an already resolved document. */
    fun outcome(resolution: PaperMetadataResolver.Resolution, originalFilename: String): Outcome {
        val metadata = if (asciiOnly) foldedToAscii(resolution.metadata) else resolution.metadata
        // An original name with an empty extension, such as "paper", gets "pdf".
        val extension = PaperFilenameSanitizer.pathExtension(originalFilename).ifEmpty { "pdf" }
        // A null from fit() is treated as declining, never as a fabricated name.
        val proposed = PaperFilenameSanitizer.fit(template, metadata, extension)
            ?: return Outcome.UNIDENTIFIED
        // The comparison is exact and case-sensitive, so an original "A.PDF" against a proposed
        // "A.pdf" counts as changed.
        return Outcome(proposed, resolution.source, unchanged = proposed == originalFilename)
    }

    private fun finish(
        identifiers: PaperIdentifiers,
        started: Long,
        outcome: Outcome,
        resolved: PaperMetadataResolver.Source?,
    ): Outcome {
        report?.report(
            identifiers.source,
            resolved,
            outcome,
            (System.nanoTime() - started) / 1_000_000,
        )
        return outcome
    }

    companion object {
        // Letters that NFD does not split into a base letter and a mark.
        private val ASCII_REPLACEMENTS = mapOf(
            'ø' to "o", 'Ø' to "O", 'æ' to "ae", 'Æ' to "AE", 'å' to "a", 'Å' to "A",
            'ß' to "ss", 'đ' to "d", 'Đ' to "D", 'ł' to "l", 'Ł' to "L",
            'þ' to "th", 'Þ' to "Th", 'ð' to "d", 'Ð' to "D",
            'ı' to "i", 'İ' to "I", 'œ' to "oe", 'Œ' to "OE",
        )
        /**
         * Removes the runs of combining marks that NFD splits off accented letters.
         */
        private val MARKS = Regex("\\p{M}+")
        private val WHITESPACE = Regex("\\s+")

        /**
         * Folds metadata to ASCII (Latin letters only — no transliteration of
         * Greek/Cyrillic/CJK).
         */
        fun foldedToAscii(metadata: PaperMetadata): PaperMetadata {
            val title = metadata.title?.let(::foldToAscii)
            val journal = metadata.journal?.let(::foldToAscii)
            // Authors that fold to nothing drop out.
            val authors = metadata.authors.mapNotNull(::foldToAscii)
            return metadata.copy(authors = authors, title = title, journal = journal)
        }

        fun foldToAscii(text: String): String? {
            val unmarked = StringBuilder()
            // Example: "Ørsted Müller" becomes "Orsted Müller" here, and NFD plus mark removal
            // then gives "Orsted Muller".
            for (character in text) unmarked.append(ASCII_REPLACEMENTS[character] ?: character)
            val decomposed = Normalizer.normalize(unmarked.toString(), Normalizer.Form.NFD)
            // Combining marks are removed, then every remaining non-ASCII character.
            val stripped = MARKS.replace(decomposed, "").filter { it.code < 0x80 }
            // Splitting on whitespace and dropping empty pieces collapses runs of whitespace and
            // trims the ends, so "Σ Kappa" becomes " Kappa" after stripping and then "Kappa".
            return stripped.split(WHITESPACE).filter { it.isNotEmpty() }.joinToString(" ").nullIfBlank()
        }
    }
}
