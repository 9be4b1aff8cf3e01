package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream

/**
 * Page-level structural checks.
 *
 * For every page, the content streams are walked and each `/Name` operand of an
 * operator that selects a resource (Tf, Do, gs, cs/CS, sh, scn/SCN, BDC/DP) is looked
 * up in the page's resource dictionary. Form XObjects are followed into their own
 * content. The object graph reachable from the trailer is also searched for
 * references that do not resolve.
 */
object PdfStructure {

    /** A resource name a content stream references but the page does not define. */
    data class MissingResource(
        val pageIndex: Int,
        /** The chain of form XObjects the name was found in; empty at page level. */
        val where: String,
        val category: String,
        val name: String,
    ) {
        /**
         * pageIndex is zero-based, so page 1 is printed for index 0.
         */
        override fun toString() = "page ${pageIndex + 1}$where: /$name ($category) is not in the resources"
    }

    /** What a structural pass found in a document. */
    class Report(
        val missing: List<MissingResource>,
        /** References that neither load nor exist in the file. */
        val danglingRefs: List<String>,
        /** Streams that would not decode. */
        val undecodedStreams: Int,
    ) {
        /** No missing resources and no dangling references. */
        val clean get() = missing.isEmpty() && danglingRefs.isEmpty()

        override fun toString() =
            "missing=$missing dangling=$danglingRefs undecoded=$undecodedStreams"
    }

    fun check(file: PdfFile): Report {
        val missing = mutableListOf<MissingResource>()
        var undecoded = 0

        for ((index, page) in file.pages().withIndex()) {
            val contentRaw = file.resolve(page.dict.get("Contents"))
            val contentStreams = when (contentRaw) {
                is PdfStream -> listOf(contentRaw)
                is PdfArray -> contentRaw.items.mapNotNull { file.resolve(it) as? PdfStream }
                else -> emptyList()
            }
            val content = ByteArrayOutputStream()
            var contentUndecoded = false
            // Streams are joined with a newline so that a token split across two content streams
            // is not merged into one.
            for (s in contentStreams) {
                val decoded = file.decoded(s)
                if (decoded == null) {
                    undecoded++
                    contentUndecoded = true
                    // One stream that fails to decode counts once, and the rest of that page's
                    // streams are not tried.
                    break
                } else {
                    content.write(decoded)
                    content.write('\n'.code)
                }
            }
            // A page whose content cannot be fully decoded is not walked.
            if (contentUndecoded) continue

            val resources = file.dict(page.resources)
            undecoded += walkContent(file, content.toByteArray(), resources, index, "", HashSet(), missing)
        }

        return Report(missing, danglingRefs(file), undecoded)
    }

    /**
     * Walk one content stream. Form XObjects are recursed into with their own
     * /Resources when they declare them, else the page's.
     */
    private fun walkContent(
        file: PdfFile,
        content: ByteArray,
        resources: PdfDict?,
        pageIndex: Int,
        where: String,
        forms: HashSet<Int>,
        missing: MutableList<MissingResource>,
    ): Int {
        var undecoded = 0
        for (use in resourceUses(content)) {
            // A category dictionary that is absent or not a dictionary makes every name in that
            // category count as missing.
            val category = file.dict(resources?.get(use.category)) ?: run {
                missing.add(MissingResource(pageIndex, where, use.category, use.name))
                continue
            }
            if (category.get(use.name) == null) {
                missing.add(MissingResource(pageIndex, where, use.category, use.name))
                continue
            }

            // Recurse into form XObjects, which carry their own content stream.
            if (use.category == "XObject") {
                val x = category.get(use.name)
                if (x is PdfRef) {
                    val stream = file.obj(x.num) as? PdfStream ?: continue
                    // Adding to forms before recursing means each form is walked only once per
                    // page, even on a cycle or repeated use. A second use of the same form on the
                    // page is not checked again.
                    if (stream.dict.name("Subtype") != "Form" || !forms.add(x.num)) continue
                    if (forms.size > MAX_FORMS) continue
                    val body = file.decoded(stream) ?: run { undecoded++; continue }
                    // A form without its own /Resources inherits the resources passed in, which
                    // may themselves belong to an enclosing form.
                    val own = file.dict(stream.dict.get("Resources")) ?: resources
                    undecoded += walkContent(file, body, own, pageIndex, "$where › /${use.name}", forms, missing)
                }
            }
        }
        return undecoded
    }

    /** Bounds the recursion on a pathological XObject graph. */
    private const val MAX_FORMS = 4096

    /** Colour space names that cs/CS may use without a resource entry. */
    private val DEVICE_SPACES = setOf("DeviceGray", "DeviceRGB", "DeviceCMYK", "Pattern")

    data class Use(val category: String, val name: String)

    /** The resources a content stream names, by category, in the order they are used. */
    fun resourceUses(content: ByteArray): List<Use> {
        val lex = PdfLexer(content)
        val operands = ArrayList<Any>()
        val out = ArrayList<Use>()

        while (true) {
            // A syntax error ends the scan, and the uses found up to that point are still
            // returned.
            val token = try {
                lex.nextToken()
            } catch (e: PdfSyntaxException) {
                break
            } ?: break

            if (token !is PdfLexer.Keyword) {
                operands.add(token)
                continue
            }
            // Most resource operators take the name as their last operand. Tf is the exception:
            // its operands are the font name then the size, so the name sits second from the end.
            val lastName = (operands.lastOrNull() as? PdfName)?.value
            when (token.word) {
                "Tf" -> (operands.getOrNull(operands.size - 2) as? PdfName)?.let { out.add(Use("Font", it.value)) }
                "Do" -> lastName?.let { out.add(Use("XObject", it)) }
                "gs" -> lastName?.let { out.add(Use("ExtGState", it)) }
                "CS", "cs" -> lastName?.takeIf { it !in DEVICE_SPACES }?.let { out.add(Use("ColorSpace", it)) }
                "sh" -> lastName?.let { out.add(Use("Shading", it)) }
                "SCN", "scn" -> lastName?.let { out.add(Use("Pattern", it)) }
                "BDC", "DP" -> lastName?.let { out.add(Use("Properties", it)) }
                "BI" -> skipInlineImage(lex)
            }
            // An operator consumes its operands; [ and ] only delimit an array operand.
            if (token.word != "[" && token.word != "]") operands.clear()
        }
        return out
    }

    /** An inline image is `BI <dict> ID <raw data> EI` — the data is not tokens. */
    private fun skipInlineImage(lex: PdfLexer) {
        // The lexer has just read `BI`. Find ` ID` then scan for a lone `EI`.
        while (true) {
            val t = lex.nextToken() ?: return
            if (t is PdfLexer.Keyword && t.word == "ID") break
        }
        val bytes = lex.bytes
        // The lexer position is assumed to sit on the single whitespace byte after ID; starting
        // one past it makes the raw image data the first byte scanned.
        var i = lex.pos + 1 // one whitespace byte follows ID
        while (i + 1 < bytes.size) {
            if (bytes[i] == 'E'.code.toByte() && bytes[i + 1] == 'I'.code.toByte() &&
                isWhite(bytes[i - 1].toInt() and 0xFF) &&
                (i + 2 >= bytes.size || isWhite(bytes[i + 2].toInt() and 0xFF))
            ) {
                lex.pos = i + 2
                return
            }
            i++
        }
        // With no terminating EI, the rest of the stream is treated as image data and lexing ends.
        lex.pos = bytes.size
    }

    /**
     * References reachable from the trailer whose objects neither load nor exist
     * in the file.
     */
    private fun danglingRefs(file: PdfFile): List<String> {
        val out = mutableListOf<String>()
        val seen = HashSet<Int>()
        val queue = ArrayDeque<PdfObj>()
        queue.add(file.trailer)
        var steps = 0
        // This step cap bounds the walk on a very large object graph. Once the cap is reached,
        // later references go unchecked.
        while (queue.isNotEmpty() && steps++ < 5_000_000) {
            when (val value = queue.removeFirst()) {
                is PdfRef -> {
                    // Each object number is followed only once, so reference cycles terminate.
                    if (!seen.add(value.num)) continue
                    val target = file.obj(value.num)
                    if (target != null) {
                        queue.add(target)
                    } else if (!file.exists(value.num)) {
                        out.add(value.toString())
                    }
                }
                is PdfDict -> queue.addAll(value.entries.values)
                is PdfArray -> queue.addAll(value.items)
                is PdfStream -> queue.add(value.dict)
                else -> {}
            }
        }
        return out
    }
}
