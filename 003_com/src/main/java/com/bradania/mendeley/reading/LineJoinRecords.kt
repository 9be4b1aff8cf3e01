package com.bradania.mendeley.reading

import org.json.JSONArray
import org.json.JSONObject

/**
 * Carries the per-line join basis ([LineJoinBasis]) of a document AST alongside a core envelope,
 * under the top-level [ENVELOPE_KEY] key, without changing the AST itself. [attach] writes the
 * records and [read] decodes them again.
 */
object LineJoinRecords {

  /** The top-level envelope key the records are stored under. */
  const val ENVELOPE_KEY = "lineJoinRecords"

  // Keys are omitted from a record row when the value is absent or empty.
  private const val TAIL = "legacyTail"
  private const val EDITS = "legacyEdits"

  /**
   * Runs [core] on [ast] to produce the envelope, then attaches the line-join records for [ast]
   * onto it.
   */
  fun prepare(ast: ByteArray, core: (ByteArray) -> ByteArray): String =
    attach(String(core(ast), Charsets.UTF_8), ast)

  /**
   * Attaches the line-join records for [ast] onto [envelope] as its first top-level key. The
   * envelope is returned unchanged when the AST carries no legacy fields, the records cannot be
   * built or are empty, the envelope already has the key, or it is not a JSON object.
   */
  fun attach(envelope: String, ast: ByteArray): String {
    // Only parse the full AST when one of the basis tokens appears at all.
    val astText = String(ast, Charsets.UTF_8)
    // The token checks are cheap guards; a match inside a string value still leads to a full
    // parse, which then yields no records.
    if (!astText.contains("\"legacyTail\"") && !astText.contains("\"legacyEdits\"")) return envelope
    // A plain text match, not a parse: if the key string appears anywhere in the envelope, even
    // nested or inside a value, nothing is attached, so the records are never written twice.
    if (envelope.contains("\"$ENVELOPE_KEY\"")) return envelope
    val records =
      runCatching { fromAst(JSONObject(astText)) }.getOrNull() ?: return envelope
    if (records.length() == 0) return envelope
    // Leading whitespace is skipped, and anything other than an object (array, scalar, blank) is
    // returned as is.
    val start = envelope.indexOfFirst { !it.isWhitespace() }
    if (start < 0 || envelope[start] != '{') return envelope
    val rest = envelope.substring(start + 1)
    // An envelope of just "{}" or "{ }" takes no comma, so the result stays valid JSON; any other
    // object gets a comma before its first existing key.
    val comma = if (rest.trimStart().startsWith("}")) "" else ","
    return "{\"$ENVELOPE_KEY\":$records$comma$rest"
  }

  /**
   * The block-indexed records JSON: `{ "<blockIndex>": [ {offset,length,legacyTail,legacyEdits}, … ] }`,
   * keyed by the index in the AST's `blocks` array and holding only blocks with a recorded basis.
   * [read] decodes it.
   */
  fun fromAst(ast: JSONObject): JSONObject {
    val out = JSONObject()
    val blocks = ast.optJSONArray("blocks") ?: return out
    for (i in 0 until blocks.length()) {
      val lines = lines(blocks.optJSONObject(i)?.optJSONArray("lineMap")) ?: continue
      val rows = JSONArray()
      for (l in lines) {
        val row = JSONObject().put("offset", l.offset).put("length", l.length)
        l.legacyTail?.let { row.put(TAIL, it) }
        if (l.edits.isNotEmpty()) row.put(EDITS, editsJson(l.edits))
        rows.put(row)
      }
      out.put(i.toString(), rows)
    }
    return out
  }

  /** Decodes the records envelope into per-block line lists. */
  fun read(envelope: JSONObject): Map<Int, List<LineJoinBasis.Line>> {
    val lr = envelope.optJSONObject(ENVELOPE_KEY) ?: return emptyMap()
    val out = HashMap<Int, List<LineJoinBasis.Line>>()
    for (key in lr.keys()) {
      // Keys that are not integers are skipped rather than failing the whole decode.
      val index = key.toIntOrNull() ?: continue
      val rows = lr.optJSONArray(key) ?: continue
      val lines =
        (0 until rows.length()).mapNotNull { i ->
          rows.optJSONObject(i)?.let { row ->
            LineJoinBasis.Line(
              offset = row.optInt("offset"),
              length = row.optInt("length"),
              legacyTail = if (row.has(TAIL)) row.optString(TAIL) else null,
              edits = parseEdits(row.optJSONArray(EDITS)),
            )
          }
        }
      out[index] = lines
    }
    return out
  }

  /** The reconstructed line basis for one block, or null when none was recorded. */
  fun lines(lineMap: JSONArray?): List<LineJoinBasis.Line>? {
    if (lineMap == null) return null
    var anyBasis = false
    val lines =
      (0 until lineMap.length()).map { i ->
        val entry = lineMap.optJSONObject(i)
        val tail =
          entry?.takeIf { it.has(TAIL) && !it.isNull(TAIL) }?.optString(TAIL)
        val edits = parseEdits(entry?.optJSONArray(EDITS))
        if (tail != null || edits.isNotEmpty()) anyBasis = true
        LineJoinBasis.Line(
          offset = entry?.optInt("blockTextOffset", 0) ?: 0,
          length = entry?.optInt("utf16Length", 0) ?: 0,
          legacyTail = tail,
          edits = edits,
        )
      }
    // Blocks whose lines carry no tail and no edits return null, so fromAst omits them; once any
    // line has a basis, every line of the block is kept, with offsets and lengths defaulting to 0.
    return if (anyBasis) lines else null
  }

  fun editsJson(edits: List<LineJoinBasis.Edit>): JSONArray {
    val arr = JSONArray()
    for (e in edits)
      arr.put(JSONObject().put("at", e.at).put("length", e.length).put("was", e.was))
    return arr
  }

  private fun parseEdits(arr: JSONArray?): List<LineJoinBasis.Edit> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
      arr.optJSONObject(i)?.let { e ->
        LineJoinBasis.Edit(at = e.optInt("at"), length = e.optInt("length"), was = e.optString("was"))
      }
    }
  }
}
