package com.bradania.desktop.export

import com.bradania.mendeley.ink.InkDocModel

/** Runs [action] on the paper's ink model. */
suspend fun PaperExport.mergeInkInto(action: suspend (InkDocModel) -> Unit) = action(ink)
