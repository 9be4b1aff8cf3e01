package com.bradania.zotero.ink

/**
 * The sidecar leg of an ink round failed after the item leg had already changed the doc: the
 * changed [doc] and its uncommitted [itemTable] ride out on this, so the caller can still adopt
 * them. [cause] is the sidecar leg's error.
 */
class InkSidecarRoundFailed(
    val doc: ByteArray,
    cause: Throwable,
    val itemTable: InkItemTable?,
) : Exception(cause)
