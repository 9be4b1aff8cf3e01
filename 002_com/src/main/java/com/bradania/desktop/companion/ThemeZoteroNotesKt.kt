@file:JvmName("ThemeZoteroNotesKt")

package com.bradania.desktop.companion

import com.bradania.zotero.zotero.ThemeZoteroSend

/** The desktop session's read face — `null` while the body hasn't loaded; read-only when
 *  the doc isn't editable or is in conflict. */
fun NoteDocument.zoteroRead(): ThemeZoteroSend.Read? =
    if (loads == 0) null else ThemeZoteroSend.Read(text, editable && status != NoteDocument.Status.CONFLICT)
