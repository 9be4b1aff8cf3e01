package com.bradania.zotero.ink

/** Parse the updated sidecar bytes and prime the result. */
internal fun publishParsed(updated: ByteArray): InkDocModel.Parsed =
    run { val primed = InkDocModel.Parsed(updated).prime(); primed }
