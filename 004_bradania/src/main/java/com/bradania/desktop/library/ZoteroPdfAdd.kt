package com.bradania.desktop.library

import android.content.Context

import com.bradania.zotero.library.asRemoteDocument
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.sync.PendingAddCleanup
import com.bradania.zotero.sync.PendingAddStore
import com.bradania.zotero.zotero.ZoteroClient

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The desktop flow that lands a PDF in the active library: stage the bytes, resolve
 * its metadata (falling back to a title derived from the filename), create the parent
 * item and attach the staged PDF. A failure surfaces as an exception after the staged
 * copy has been removed.
 */
object ZoteroPdfAdd {

  /** Progress callbacks for the steps of an add. */
  interface AddSteps {
    /** Metadata resolved (or fell back to the filename title). */
    fun resolved() {}

    /** The parent item was created remotely. */
    fun itemCreated(key: String) {}

    /** The attachment was created. */
    fun attachmentCreated(key: String) {}

    /** A stage of the create step is about to run. */
    fun stage(wire: String) {}
  }

  /**
   * Wires the pipeline to the client and forwards its callbacks to [steps]; the default steps
   * ignore every callback.
   */
  suspend fun add(
    client: ZoteroClient,
    context: Context,
    name: String,
    pdf: ByteArray,
    via: Analytics.AddVia,
    state: String,
    steps: AddSteps = object : AddSteps {},
    /** The file's mtime in epoch ms, when known. */
    mtimeMs: Long? = null,
  ): ZoteroClient.RemoteDocument = add(
    context = context,
    name = name,
    pdf = pdf,
    via = via,
    state = state,
    onResolved = { steps.resolved() },
    resolve = { file -> ZoteroClient.resolvePdfAddMetadata(context, file, name) },
    create = { filename, file, metadata, onStage ->
      client.createPdfItem(
        filename = filename,
        file = file,
        metadata = metadata,
        dateModifiedMs = mtimeMs,
        onItemCreated = { steps.itemCreated(it) },
        onAttachmentCreated = { steps.attachmentCreated(it) },
        onStage = onStage,
      )
    },
    adopt = { created, file -> client.adoptPdf(context, created, file) },
    onStage = { steps.stage(it) },
  )

  /**
   * Same as [add], but an add recorded part-way through is cleaned up with
   * [PendingAddCleanup] when the add fails.
   */
  suspend fun addUnattended(
    client: ZoteroClient,
    context: Context,
    name: String,
    pdf: ByteArray,
    via: Analytics.AddVia,
    state: String,
    mtimeMs: Long? = null,
  ): ZoteroClient.RemoteDocument {
    var recorded: PendingAddStore.Pending? = null
    return try {
      val steps = object : AddSteps {
        override fun itemCreated(key: String) {
          recorded = PendingAddStore.Pending(key, null)
        }

        override fun attachmentCreated(key: String) {
          // The attachment key is kept only when an item key was already recorded; an attachment
          // reported without an item leaves nothing recorded.
          recorded = recorded?.copy(attachmentKey = key)
        }
      }
      add(client, context, name, pdf, via, state, steps, mtimeMs)
    } catch (failure: CancellationException) {
      // Cancellation is rethrown first so that a cancelled add propagates unchanged and never
      // triggers remote cleanup.
      throw failure
    } catch (failure: Exception) {
      // Nothing recorded means no item was reported created, so there is nothing to clean up
      // remotely; the original failure is rethrown either way.
      recorded?.let { pendingAdd ->
        PendingAddCleanup.run(client, context, PendingAddCleanup.Trigger.FAILURE, pendingAdd)
      }
      throw failure
    }
  }

  /**
   * The add pipeline with injectable steps: stages [pdf] under the app's files
   * directory, resolves metadata, creates the item, adopts the staged file and always
   * deletes the staged copy afterwards.
   */
  internal suspend fun add(
    context: Context,
    name: String,
    pdf: ByteArray,
    via: Analytics.AddVia,
    state: String,
    onResolved: () -> Unit,
    resolve: suspend (File) -> ZoteroClient.PdfAddMetadata,
    create: suspend (
      filename: String,
      file: File,
      metadata: ZoteroClient.PdfAddMetadata,
      onStage: (String) -> Unit,
    ) -> ZoteroClient.CreatedItem,
    adopt: suspend (item: ZoteroClient.CreatedItem, file: File) -> Unit,
    now: () -> Long = System::currentTimeMillis,
    onStage: (String) -> Unit = {},
  ): ZoteroClient.RemoteDocument {
    val startedAt = now()
    // A random name keeps concurrent adds from overwriting each other's staged files.
    val staged = File(File(context.filesDir, "pdf-add"), "${UUID.randomUUID()}.pdf")
    // Last create stage reached, reported when the add fails.
    var stage: String? = null
    var resolved: ZoteroClient.PdfAddMetadata? = null
    try {
      try {
        withContext(Dispatchers.IO) {
          staged.parentFile?.mkdirs()
          staged.writeBytes(pdf)
        }
        // Resolution never blocks the add: fall back to a title from the filename.
        val metadata = runCatching { resolve(staged) }.getOrElse {
          ZoteroClient.PdfAddMetadata(ZoteroClient.titleFromFilename(name))
        }
        // Set before create so the failure path can tell that resolution finished and report its
        // item type.
        resolved = metadata
        onResolved()
        // The sanitized filename is used for both the created item and the returned document.
        val filename = ZoteroClient.validPdfFilename(name)
        val created = create(filename, staged, metadata) { wire ->
          stage = wire
          onStage(wire)
        }
        adopt(created, staged)
        Analytics.pdfAddSucceeded(
          metadata.itemType,
          metadata.source ?: "none",
          (now() - startedAt) / 1000.0,
          pdf.size.toLong(),
          state,
          via,
        )
        return created.asRemoteDocument(filename)
      } catch (originalFailure: Exception) {
        // Failures before metadata is resolved (for example while writing the staged file) are
        // rethrown without a failure event.
        resolved?.let { meta ->
          Analytics.pdfAddFailed(
            stage ?: "before_create",
            Analytics.classify(originalFailure),
            meta.itemType,
            state,
            via,
          )
        }
        throw originalFailure
      }
    } finally {
      // Runs on success and failure alike, so callers never keep the staged copy; adopt has
      // already returned by now and must not rely on the staged path afterwards.
      withContext(Dispatchers.IO) { staged.delete() }
    }
  }
}
