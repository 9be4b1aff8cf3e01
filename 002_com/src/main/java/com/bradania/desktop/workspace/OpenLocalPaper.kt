package com.bradania.desktop.workspace

import com.bradania.zotero.zotero.AccountStore

import java.io.File

/**
 * Open a local PDF on this machine: copied once into the app's own storage under its
 * content hash, and named after the file.
 */
internal fun Workspace.openLocalPaper(source: File): OpenPaper {
  val hash = LocalPapers.hashOf(source)
  val dir = File(AccountStore.filesDir(context, AccountStore.activeIdOrAnonymous), "local").apply { mkdirs() }
  val target = File(dir, "$hash.pdf")
  // The hash names the copy, so a file already copied is reused and a second open never copies it
  // again.
  if (!target.exists()) source.copyTo(target)
  LocalPapers.remember(context, hash, source.nameWithoutExtension)
  // The id and file id both derive from the hash, so the same content always maps to the same
  // paper.
  return OpenPaper(
    documentId = "local:$hash",
    title = source.nameWithoutExtension,
    file = target,
    fileId = "local-$hash",
    filehash = null,
    groupId = null,
    openSerial = Workspace.serials.incrementAndGet(),
  )
}
