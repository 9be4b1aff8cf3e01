package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

/**
 * Forwards to the session's maintain loop ([PaperSession.maintain]).
 */
internal class SettleGlyphsMaintain(private val session: PaperSession) {
    suspend operator fun invoke(before: suspend (AnnotationDocModel) -> Unit): Boolean =
        session.maintain(before)
}
