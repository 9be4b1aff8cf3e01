/*
 * Sends each paper's card to Zotero as an HTML note and keeps, per account and file, the note's
 * key and version in a string store, so the next send replaces that note instead of adding
 * another. send skips unusable papers, renders each card and calls write, which reads the stored
 * record, updates only when the server's version still matches, and otherwise creates a note. Each
 * stored value is a JSON object with "key" and an optional "version".
 */
package com.bradania.zotero.ai

import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroConflictException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import org.json.JSONObject
import kotlin.coroutines.coroutineContext
import com.bradania.mendeley.ai.PaperCardLabels

internal object PaperCardZoteroSend {
  /**
   * For account "a" and file "f" this yields "ai.cards.zoteroNote.a.f", so the same file under two
   * accounts keeps two separate records.
   */
  fun recordKey(
    fileId: String,
    account: String,
  ): String = "ai.cards.zoteroNote.$account.$fileId"

  fun record(
    fileId: String,
    account: String,
    records: Records,
  ): Record? {
    val json = records[recordKey(fileId, account)] ?: return null
    // A missing entry, unparsable JSON or an empty key all give null, which write treats as having
    // no earlier note.
    val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
    val key = root.optString("key").takeIf { it.isNotEmpty() } ?: return null
    // An absent or JSON-null version becomes null, and write then creates a new note without
    // looking up the old one.
    val version = if (root.has("version") && !root.isNull("version")) root.optInt("version") else null
    return Record(key, version)
  }

  fun remember(
    record: Record,
    fileId: String,
    account: String,
    records: Records,
  ) {
    // putOpt leaves out a null version, so the stored object then has only "key".
    records[recordKey(fileId, account)] =
      JSONObject().put("key", record.key).putOpt("version", record.version).toString()
  }

  suspend fun send(
    papers: List<CardedPaper>,
    title: (CardedPaper) -> String,
    labels: PaperCardLabels,
    account: String,
    writer: PaperCardNoteWriter,
    records: Records,
  ): Outcome {
    var written = 0
    var failed = 0
    var skipped = 0
    for (paper in papers) {
      val parent = paper.documentId
      val card = paper.card
      if (!paper.isZoteroItem || parent == null || card.isEmpty) {
        skipped += 1
        continue
      }
      // The cancellation check comes after the skip test, so skipped papers are still counted;
      // breaking returns the counts reached so far.
      if (!coroutineContext.isActive) break
      val html = PaperCardExport.html(paper, title(paper), labels)
      try {
        val last = write(html, paper, parent, account, writer, records)
        remember(last, paper.fileId, account, records)
        written += 1
      } catch (cause: CancellationException) {
        throw cause
      } catch (cause: Exception) {
        failed += 1
        // Only the exception's class name is logged, not its message.
        DiagnosticLog.record("ai-cards", "zotero note failed: ${cause::class.simpleName}")
      }
    }
    return Outcome(written = written, failed = failed, skipped = skipped)
  }

  /**
   * Replaces the note this file wrote last time, when its version still matches. A conflict, a
   * changed version or a note that no longer exists all end the same way: a new note.
   */
  private suspend fun write(
    html: String,
    paper: CardedPaper,
    parent: String,
    account: String,
    writer: PaperCardNoteWriter,
    records: Records,
  ): Record {
    val last = record(paper.fileId, account, records)
    val version = last?.version
    if (last != null && version != null) {
      val existing = writer.cardNote(last.key, paper.groupId)
      if (existing?.version == version) {
        try {
          return Record(
            last.key,
            writer.updateCardNote(last.key, paper.groupId, html, version),
          )
        } catch (conflict: ZoteroConflictException) {
          // Falls through to a new note.
        }
      }
    }
    // A file that is its own item has no parent to keep the note with, so it goes to the library.
    val newParent = if (parent == paper.fileId) null else parent
    val (key, newVersion) = writer.createCardNote(html, newParent, paper.groupId)
    return Record(key, newVersion)
  }

  data class Record(
    val key: String,
    val version: Int?,
  )

  data class Outcome(
    val written: Int = 0,
    val failed: Int = 0,
    val skipped: Int = 0,
  )

  interface Records {
    operator fun get(key: String): String?

    operator fun set(
      key: String,
      value: String?,
    )

    companion object {
      fun prefs(prefs: SharedPreferences): Records =
        object : Records {
          override fun get(key: String): String? = prefs.getString(key, null)

          override fun set(
            key: String,
            value: String?,
          ) {
            // A null value removes the entry instead of storing an empty string.
            prefs.edit { if (value == null) remove(key) else putString(key, value) }
          }
        }
    }
  }

  const val TAG = "Bradania card"
  const val PREFS = "paper_card_notes"
}
