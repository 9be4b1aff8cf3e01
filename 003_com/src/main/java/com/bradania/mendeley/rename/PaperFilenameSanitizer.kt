package com.bradania.mendeley.rename

/**
 * Turns a rendered stem into something Android accepts as a document name: whitespace
 * collapsed, the reserved characters neutralized, and cut to fit the byte limit.
 */
object PaperFilenameSanitizer {

    /** Default byte budget for a whole filename, extension included. */
    const val DEFAULT_BYTE_LIMIT = 180

    // Characters dropped from names.
    private val FORBIDDEN = ":\\*?\"<>|".toSet()

    private val GRAPHEME = Regex("\\X")

    /** The cleaned stem, or empty when nothing usable remains. */
    fun sanitize(stem: String): String {
        val cleaned = buildString {
            stem.codePoints().forEach { code ->
                when {
                    // NEL (0x85) is a control character, so it is tested before the control branch
                    // drops it.
                    Character.isWhitespace(code) || Character.isSpaceChar(code) || code == 0x85 -> append(' ')
                    // Control characters and other invisible plumbing never define a filename.
                    Character.getType(code) == Character.CONTROL.toInt() ||
                        code == 0x7F -> Unit
                    // A path separator cannot survive as a character in a display name.
                    code == 0x2F -> append(" - ")
                    // Only BMP code points can match FORBIDDEN, whose characters are all single
                    // chars.
                    code < 0x10000 && code.toChar() in FORBIDDEN -> Unit
                    else -> appendCodePoint(code)
                }
            }
        }
        // Runs of spaces, including the " - " written for a slash beside real spaces, collapse to
        // one, and leading dots go so the name is never hidden.
        return cleaned
            .split(' ', '\t', '\n', '\r').filter { it.isNotEmpty() }.joinToString(" ")
            .trimStart('.')
            .trim { it == ' ' || it == '-' || it == '_' || it == '.' }
    }

    /**
     * A complete filename within [byteLimit] bytes, or null when the template renders nothing
     * usable. The title is shortened until the name fits.
     */
    fun fit(
        template: PaperFilenameTemplate,
        metadata: PaperMetadata,
        pathExtension: String = "pdf",
        byteLimit: Int = DEFAULT_BYTE_LIMIT,
    ): String? {
        val suffix = if (pathExtension.isEmpty()) "" else ".$pathExtension"
        var current = metadata
        while (true) {
            val stem = sanitize(template.render(current) ?: return null)
            if (stem.isEmpty()) return null
            val filename = stem + suffix
            if (filename.utf8Length() <= byteLimit) return filename

            val title = current.title
            if (title.isNullOrEmpty()) {
                // No title left to shorten. Cut the whole stem instead.
                return truncate(stem, byteLimit - suffix.utf8Length()) + suffix
            }
            // Each pass cuts the title by at least the overage, so the loop ends; once shorten
            // returns null the title is gone and the whole stem is cut instead.
            current = current.copy(title = shorten(title, overage = filename.utf8Length() - byteLimit))
        }
    }

    /** Shorten a title by roughly [overage] bytes, backing off to a word boundary when one is near. */
    private fun shorten(title: String, overage: Int): String? {
        // At least one byte always goes, even when overage is zero or negative, so every pass
        // makes progress.
        val target = (title.utf8Length() - overage.coerceAtLeast(1)).coerceAtLeast(0)
        val truncated = truncate(title, target)
        if (truncated.isEmpty()) return null
        val lastSpace = truncated.lastIndexOf(' ')
        // Backs off to the last space only when it lies within 12 characters of the end and is not
        // the first character, so a long final word is cut rather than dropped.
        if (lastSpace >= 0 && truncated.length - lastSpace < 12 && lastSpace > 0) {
            return truncated.substring(0, lastSpace)
        }
        return truncated
    }

    /**
     * First [toBytes] of UTF-8. Cuts on extended grapheme clusters rather than code points, so
     * a combining mark, a ZWJ emoji, or a regional-indicator pair is never split.
     */
    fun truncate(text: String, toBytes: Int): String {
        if (toBytes <= 0) return ""
        if (text.utf8Length() <= toBytes) return text
        val result = StringBuilder()
        var used = 0
        for (match in GRAPHEME.findAll(text)) {
            val grapheme = match.value
            val size = grapheme.utf8Length()
            if (used + size > toBytes) break
            result.append(grapheme)
            used += size
        }
        // Trailing spaces are trimmed, so the result can be shorter than toBytes but never longer.
        return result.toString().trim { it == '\t' || Character.isSpaceChar(it.code) }
    }

    /**
     * A name unique within the folder. `x.pdf`, then `x-2.pdf`, `x-3.pdf`. Stem and suffix keep
     * sharing the byte budget, so a collision never pushes the name past it.
     */
    fun disambiguate(
        filename: String,
        byteLimit: Int = DEFAULT_BYTE_LIMIT,
        isTaken: (String) -> Boolean,
    ): String {
        if (!isTaken(filename)) return filename
        val ext = pathExtension(filename)
        val suffix = if (ext.isEmpty()) "" else ".$ext"
        val stem = if (ext.isEmpty()) filename else filename.dropLast(ext.length + 1)
        var candidate = filename
        for (counter in 2..999) {
            val mark = "-$counter"
            val available = byteLimit - suffix.utf8Length() - mark.utf8Length()
            candidate = truncate(stem, available) + mark + suffix
            if (!isTaken(candidate)) return candidate
        }
        // After 998 taken candidates the last one, x-999, is returned even though it is taken.
        return candidate
    }

    /** The extension of a bare filename, without the dot. Empty when there is none. */
    fun pathExtension(filename: String): String {
        val name = filename.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        // A leading dot, as in ".bashrc", counts as no extension.
        return if (dot <= 0) "" else name.substring(dot + 1)
    }

    fun stem(filename: String): String {
        val ext = pathExtension(filename)
        return if (ext.isEmpty()) filename else filename.dropLast(ext.length + 1)
    }
}
