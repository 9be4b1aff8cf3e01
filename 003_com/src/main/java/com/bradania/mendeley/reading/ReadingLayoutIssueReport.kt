package com.bradania.mendeley.reading

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * The **Layout-Issue** JSON export for Reading Mode.
 *
 * - `meta`: generation time, platform, app version/build, OS version,
 *   device model, an opaque file identifier ([opaqueId]), page count and
 *   the AST schema version.
 * - `ast`: the parsed AST with its text, section paths, outline titles,
 *   citation labels and file id redacted ([redactAst]).
 * - `readingBlocks`: the flowed rows, each with id/kind/page/source ids
 *   and its masked text and caption.
 */
object ReadingLayoutIssueReport {

    class Meta(
        val appVersion: String,
        val appBuild: String,
        val osVersion: String,
        val deviceModel: String,
        val fileId: String,
        val pdfPageCount: Int,
        val platform: String = "android",
    )

    class Row(
        val id: String,
        val kind: String,
        val sourcePage: Int,
        val sourceBlockId: String,
        val text: String?,
        val captionText: String?,
        val equationNumber: String?,
        val continuesIntoNext: Boolean,
    )

    /** `heading-<level>` for `heading`, `displayEquation` for `equation`, else the bare type. */
    fun kindName(type: String, level: Int): String =
        if (type == "heading") "heading-$level" else if (type == "equation") "displayEquation" else type

    /** `reading-mode-<fileID>.json`, using the report's opaque `meta.fileID` (or `report` if absent). */
    fun fileName(report: JSONObject): String =
        "reading-mode-${report.getJSONObject("meta").optString("fileID", "report")}.json"

    /** Writes [report] as `fileName(report)` under `cacheDir/export/` (creating it on demand) and returns the written file. */
    fun write(report: JSONObject, cacheDir: File): File {
        // mkdirs is not checked; if the directory still cannot be created, the write below throws
        // instead.
        val dir = File(cacheDir, "export").apply { mkdirs() }
        val file = File(dir, fileName(report))
        // Indent of 2 keeps the export readable; the file is overwritten if one with the same name
        // exists.
        file.writeText(report.toString(2))
        return file
    }

    fun build(astJson: String, rows: List<Row>, meta: Meta, now: Date = Date()): JSONObject {
        // The parsed AST is redacted before anything is read from it, so the schema version below
        // comes from the redacted copy, which redaction leaves untouched.
        val ast = redactAst(JSONObject(astJson))
        return JSONObject()
            .put(
                "meta",
                JSONObject()
                    .put("generatedAt", iso8601(now))
                    .put("platform", meta.platform)
                    .put("appVersion", meta.appVersion)
                    .put("appBuild", meta.appBuild)
                    .put("osVersion", meta.osVersion)
                    .put("deviceModel", meta.deviceModel)
                    .put("fileID", opaqueId(meta.fileId))
                    .put("pdfPageCount", meta.pdfPageCount)
                    .put("astSchemaVersion", ast.optInt("schemaVersion", 0)),
            )
            .put("ast", ast)
            .put(
                "readingBlocks",
                JSONArray().apply {
                    // Rows keep their input order, and each row's own text and caption go through
                    // the same mask as the AST.
                    for (row in rows) put(
                        JSONObject()
                            .put("id", row.id)
                            .put("kind", row.kind)
                            .put("sourcePage", row.sourcePage)
                            .put("sourceBlockID", row.sourceBlockId)
                            .putOpt("text", row.text?.let { mask(it) })
                            .putOpt("captionText", row.captionText?.let { mask(it) })
                            .putOpt("equationNumber", row.equationNumber)
                            .putOpt("continuesIntoNext", if (row.continuesIntoNext) true else null),
                    )
                },
            )
    }

    /**
     * Redacts [ast] in place - file id, block text, section paths, outline
     * titles and citation labels - and returns it.
     */
    fun redactAst(ast: JSONObject): JSONObject {
        // An absent or empty file id is left as is rather than hashed.
        ast.optString("fileId").takeIf { it.isNotEmpty() }?.let { ast.put("fileId", opaqueId(it)) }
        val blocks = ast.optJSONArray("blocks")
        if (blocks != null) {
            for (i in 0 until blocks.length()) {
                val block = blocks.optJSONObject(i) ?: continue
                // A JSON null text is kept as null instead of being masked into a string.
                if (block.has("text") && !block.isNull("text")) {
                    block.put("text", mask(block.getString("text")))
                }
                block.optJSONArray("sectionPath")?.let { path ->
                    for (j in 0 until path.length()) {
                        // Non-string path entries are skipped, so only string segments get masked.
                        path.optString(j, null)?.let { path.put(j, mask(it)) }
                    }
                }
            }
        }
        ast.optJSONArray("outline")?.let { redactOutline(it) }
        val mentions = ast.optJSONArray("citationMentions")
        if (mentions != null) {
            for (i in 0 until mentions.length()) {
                val mention = mentions.optJSONObject(i) ?: continue
                // getString throws on a JSON null label, because has() is true for a key whose
                // value is null.
                if (mention.has("label")) {
                    mention.put("label", mask(mention.getString("label")))
                }
            }
        }
        return ast
    }

    private fun redactOutline(nodes: JSONArray) {
        for (i in 0 until nodes.length()) {
            val node = nodes.optJSONObject(i) ?: continue
            // The same has() check applies here, so a null title makes getString throw.
            if (node.has("title")) {
                node.put("title", mask(node.getString("title")))
            }
            // Recurses through nested children with no depth limit.
            node.optJSONArray("children")?.let { redactOutline(it) }
        }
    }

    /**
     * Every alphabetic codepoint becomes `X` (uppercase) or `x` (otherwise),
     * every numeric codepoint (decimal digit, letter number, other number)
     * becomes `0`, and everything else passes through unchanged - so the
     * text's shape is kept without its content.
     */
    fun mask(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            // Advances by the code point's width, so a surrogate pair is masked once and the
            // output length can differ from the input.
            i += Character.charCount(cp)
            when {
                Character.isAlphabetic(cp) ->
                    out.append(if (Character.isUpperCase(cp)) 'X' else 'x')
                // Alphabetic is tested first, so letter numbers that count as alphabetic, such as
                // Roman numerals, become X or x and not 0.
                Character.getType(cp).let {
                    it == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
                        it == Character.LETTER_NUMBER.toInt() ||
                        it == Character.OTHER_NUMBER.toInt()
                } -> out.append('0')
                else -> out.appendCodePoint(cp)
            }
        }
        return out.toString()
    }

    /** SHA-256, first 6 bytes (12 hex chars), `r-`-prefixed. */
    fun opaqueId(id: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        // Six bytes give 48 bits of the hash; for example, a digest starting 3f a0 ... yields
        // "r-3fa0...", 14 characters in all.
        return "r-" + digest.take(6).joinToString("") { "%02x".format(it) }
    }

    private fun iso8601(date: Date): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // literal Z holds only because the zone is set to UTC.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }
}
