/*
 * Wraps the note panels' fixed strings in Text composables, each looked up under its reader.note
 * key whenever it is composed.
 */
package com.bradania.desktop.reader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bradania.desktop.i18n.Strings

// Button labels and placeholder of the note panels.

@Composable internal fun NoteEditLabel() = Text(Strings.get("reader.note.edit"))
/**
 * None of these holds state; each call only looks up its string and shows it.
 */
@Composable internal fun NoteCopyLabel() = Text(Strings.get("reader.note.copy"))
@Composable internal fun NoteDeleteLabel() = Text(Strings.get("reader.note.delete"))
@Composable internal fun NoteCloseLabel() = Text(Strings.get("reader.note.close"))
@Composable internal fun NoteEditorPlaceholder() = Text(Strings.get("reader.note.placeholder"))
@Composable internal fun NoteEditorCancelLabel() = Text(Strings.get("reader.note.cancel"))
