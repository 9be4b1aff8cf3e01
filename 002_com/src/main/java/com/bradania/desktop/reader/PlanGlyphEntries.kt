/*
 * Wraps GlyphAddressing.plan for the given subjects and sha1 in a suspending extension, and turns
 * a null result into an empty entry list.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnchorGlyphAddress
import com.bradania.zotero.annotations.AnchorSubject
import com.bradania.zotero.annotations.GlyphAddressing

internal suspend fun GlyphAddressing.planGlyphEntries(subjects: List<AnchorSubject>, sha1: String): List<AnchorGlyphAddress.Entry> =
    plan(subjects, sha1).orEmpty()
