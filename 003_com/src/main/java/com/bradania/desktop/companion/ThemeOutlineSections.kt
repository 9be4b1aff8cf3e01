package com.bradania.desktop.companion

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.NoteSource
import com.bradania.mendeley.themes.ThemeMendeleyOrganize

/**
 * Mendeley's sections under a note's outline ([LocalThemeSections]): "Organize in Mendeley" for the
 * library papers its passages come from, while an account is signed in, then the theme passages.
 */
@Composable
fun ThemeOutlineSections(note: NoteDocument, outline: NoteOutline, onOpenSource: (NoteSource, String?) -> Unit) {
    val scope = rememberCoroutineScope()
    var session by remember(note.file) { mutableStateOf<ThemeMendeleyOrganize.Session?>(null) }
    if (ThemeMendeleyOrganizeDesktop.signedIn) {
        TextButton({
            val papers = ThemeMendeleyOrganize.citedPapers(outline.blocks.mapNotNull { it.source }, { it.documentId }, { it.groupId.orEmpty() })
            session = ThemeMendeleyOrganizeDesktop.session(note.file, papers)
        }) { Text(Strings.get("theme.organize.title")) }
    }
    session?.let { shown -> ThemeMendeleyOrganizeDialog(shown, onStart = { shown.start(scope) }, onClose = { session = null }) }
    ThemeSuggestionsSection(note, outline, note.editable, onOpenSource)
}
