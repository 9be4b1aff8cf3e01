package com.bradania.mendeley.mendeley

import androidx.core.net.toUri
import org.json.JSONObject

// This file is an excerpt: it shows one part of the MendeleyClient class. This part holds the
// suspending calls that add and remove documents from folders, list a folder's document IDs,
// and read and write a document's tags, read state and notes.
//
// Members this code uses that are declared elsewhere in the class:
//   private suspend fun get(url: String, accept: String): Response
//   private suspend fun request(method: String, url: String, accept: String, contentType: String?, body: ByteArray?, headers: Map<String, String>? = ...): Response
//   private suspend fun eachPage(url: String, accept: String, limit: Int? = ..., function: (JSONArray) -> Unit)
//   suspend fun createFolder(name: String, groupId: String? = null): RemoteFolder
//   private suspend fun setNotes(documentId: String, html: String, ifUnmodifiedSince: String)
//   class DocumentTags
//   companion object {
//       fun parseDocumentTags(json: JSONObject): DocumentTags
//       fun parseDocumentNotes(json: JSONObject): MendeleyNotesField.Current
//       fun tagsPatch(tags: List<String>): ByteArray
//   }

/**
 * The Mendeley REST API: folder membership, tags, read state and notes of documents, as HTTP
 * calls against [apiBase]. Document requests send [documentAccept] as their `Accept` header.
 */
class MendeleyClient(
  private val apiBase: String,
  private val documentAccept: String,
) {
  /**
   * Add the existing document `documentId` to `folderId`. Idempotent: a document already in the
   * folder (409) is success.
   */
  suspend fun addDocumentToFolder(folderId: String, documentId: String) {
    val accept = documentAccept
    val bytes = JSONObject().put("id", documentId).toString().toByteArray()
    try {
      // The same media type goes out as Accept and Content-Type, so the JSON body is labelled with
      // the document type the API expects.
      request("POST", "$apiBase/folders/$folderId/documents", accept, accept, bytes).close()
    } catch (e: MendeleyApiException) {
      // Already a member: nothing to do.
      if (e.code != 409) throw e
    }
  }

  /** Remove a document from a folder. A document already absent (404) is success. */
  suspend fun removeDocumentFromFolder(folderId: String, documentId: String) {
    try {
      request("DELETE", "$apiBase/folders/$folderId/documents/$documentId", "*/*", null, null).close()
    } catch (e: MendeleyApiException) {
      // Nothing to remove.
      if (e.code != 404) throw e
    }
  }

  /** The ids of every document in a folder, read page by page, 100 at a time. */
  suspend fun folderDocumentIds(folderId: String): Set<String> {
    // A linked set keeps the order the pages arrive in and drops an id seen on more than one page.
    val ids = linkedSetOf<String>()
    // Only the first request carries limit=100; eachPage is given just this URL and reads the
    // later pages itself.
    val first = "$apiBase/folders/$folderId/documents".toUri().buildUpon()
      .appendQueryParameter("limit", "100").build().toString()
    // A page with no entries adds nothing, so an empty folder yields an empty set rather than an
    // error.
    eachPage(first, documentAccept) { page ->
      for (i in 0 until page.length()) ids += page.getJSONObject(i).getString("id")
    }
    return ids
  }

  /** The existing tags of a document, read with `view=all`. */
  suspend fun documentTags(documentId: String): DocumentTags {
    // view=all is needed because the tags are absent from the default document view.
    val url = "$apiBase/documents/$documentId".toUri()
      .buildUpon().appendQueryParameter("view", "all").build().toString()
    get(url, documentAccept).use { return parseDocumentTags(JSONObject(it.body.string())) }
  }

  /** Replace a document's tags with exactly `tags`. */
  suspend fun setDocumentTags(documentId: String, tags: List<String>) {
    // The patch holds the whole list, so an empty list clears every tag.
    request("PATCH", "$apiBase/documents/$documentId",
      documentAccept, documentAccept, tagsPatch(tags)).close()
  }

  /** Mark a document read or unread. */
  suspend fun setRead(documentId: String, value: Boolean) {
    // Only the read field is sent, so other fields of the document are left as they are.
    val bytes = JSONObject().put("read", value).toString().toByteArray()
    request("PATCH", "$apiBase/documents/$documentId",
      documentAccept, documentAccept, bytes).close()
  }

  /**
   * Write `block` into a document's notes through [MendeleyNotesField.send]: the current notes
   * are read with [documentNotes], and the write is guarded by their edit date.
   */
  suspend fun sendNotes(documentId: String, block: String): MendeleyNotesField.Outcome =
    MendeleyNotesField.send(block,
      getCurrent = { documentNotes(documentId) },
      put = { notes, lastModified ->
        setNotes(documentId, notes, MendeleyNotesField.httpDate(lastModified))
      })

  /** The current notes, body and edit date in one read (`view=all`). */
  suspend fun documentNotes(documentId: String): MendeleyNotesField.Current {
    // One view=all read gives both the notes body and the edit date, so sendNotes can guard its
    // write with that date.
    val url = "$apiBase/documents/$documentId".toUri()
      .buildUpon().appendQueryParameter("view", "all").build().toString()
    get(url, documentAccept).use { return parseDocumentNotes(JSONObject(it.body.string())) }
  }
}
