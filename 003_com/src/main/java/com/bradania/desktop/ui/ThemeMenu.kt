/*
 * Renders the research-theme switcher and the three dialogs it drives. ThemeButton reads the theme
 * list and the current theme from ResearchThemes, and every way of choosing a theme goes through
 * one open callback that selects the file, opens it in the workspace and then calls onOpened. Menu
 * actions do not show dialogs directly: they set fields in ThemeDialogs, and ThemeButton composes
 * NewThemeDialog, RenameThemeDialog or DeleteThemeDialog while the matching flag or file is set.
 * Rename and delete run as coroutines in ThemeButton's scope, and each dialog closes when
 * onDismiss clears its ThemeDialogs entry.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.companion.CompanionChooser
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The research-theme switcher: a lightbulb button showing the current theme and a dropdown listing
 * the themes, with actions to create, open, rename and delete a theme and to open the themes folder.
 */
@Composable
fun ThemeButton(workspace: Workspace, onOpened: () -> Unit = {}, compact: Boolean = false,
                menuInitiallyOpen: Boolean = false) {
    // The initial value is read once by remember, so later changes to menuInitiallyOpen do not
    // reopen or close the menu.
    var menuOpen by remember { mutableStateOf(menuInitiallyOpen) }
    // This scope belongs to the switcher's composition, so rename and delete coroutines launched
    // from the dialogs outlive a closed dialog and are cancelled only when the switcher itself
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this refresh runs once when the switcher first appears; the chevron refreshes
    // again each time the menu is opened.
    LaunchedEffect(Unit) { ResearchThemes.refresh() }
    // The theme hint counts as used only once the user actually has a theme.
    LaunchedEffect(ResearchThemes.themes.isNotEmpty()) {
        if (ResearchThemes.themes.isNotEmpty()) HintCenter.featureUsed(HintId.RESEARCH_THEME)
    }

    val current = ResearchThemes.current
    // Remembered per workspace and onOpened, so menu items and dialog callbacks share one lambda;
    // it selects the theme first, then opens it in the workspace, and calls onOpened last.
    val open: (File) -> Unit = remember(workspace, onOpened) {
        { file -> ResearchThemes.select(file); workspace.openFile(file); onOpened() }
    }

    // The whole switcher (the current-theme button and the chevron beside it) is one hint anchor.
    Row(Modifier.hintAnchor(HintId.RESEARCH_THEME), verticalAlignment = Alignment.CenterVertically) {
        // With a current theme the button reopens it in the workspace; with none it shows the
        // new-theme dialog instead.
        TextButton(onClick = { if (current != null) open(current) else ThemeDialogs.newThemeOpen = true }) {
            Icon(Icons.Outlined.Lightbulb, null, Modifier.size(18.dp))
            // The label is bounded and ellipsizes; compact mode gets a smaller cap.
            val label = when {
                current == null -> Strings.get("theme.none")
                // Compact mode drops the formatted wording and shows only the file name without
                // its extension, so notes.md shows as notes.
                compact -> current.nameWithoutExtension
                else -> Strings.get("theme.current", current.nameWithoutExtension)
            }
            Text(
                label,
                Modifier.padding(start = 6.dp).widthIn(max = if (compact) 160.dp else 320.dp),
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            )
        }
        Box {
            IconTip(Strings.get("theme.menu")) {
                // Refreshes before expanding, so the items below are built from the themes list as
                // it stands when the menu opens.
                IconButton(onClick = { ResearchThemes.refresh(); menuOpen = true }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Outlined.ArrowDropDown, contentDescription = Strings.get("theme.menu"))
                }
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                for (theme in ResearchThemes.themes) {
                    // The check mark goes to the item whose File equals the current theme; File
                    // equality compares pathnames, so the same file reached through a different
                    // path is not marked.
                    val selected = theme == current
                    // An overlong name truncates rather than widening the menu.
                    DropdownMenuItem(
                        text = {
                            Text(theme.nameWithoutExtension, Modifier.widthIn(max = 360.dp),
                                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                        },
                        onClick = { menuOpen = false; open(theme) },
                        leadingIcon = {
                            if (selected) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
                        },
                    )
                }
                // The divider only separates theme items from the actions, so it is skipped when
                // the list is empty.
                if (ResearchThemes.themes.isNotEmpty()) HorizontalDivider()
                DropdownMenuItem(
                    text = { Text(Strings.get("theme.new")) },
                    onClick = { menuOpen = false; ThemeDialogs.newThemeOpen = true },
                )
                // A null result from the picker, or a picked file that is not Markdown, is
                // ignored; only a Markdown file is selected and opened as a theme.
                DropdownMenuItem(
                    text = { Text(Strings.get("theme.open.file")) },
                    onClick = {
                        menuOpen = false
                        CompanionChooser.pickDocument()
                            ?.takeIf { NoteDocument.isMarkdown(it) }?.let(open)
                    },
                )
                // Rename and delete act on the current theme, not on a list item, and are disabled
                // when there is none; setting the ThemeDialogs field is what makes the matching
                // dialog appear below.
                DropdownMenuItem(
                    text = { Text(Strings.get("theme.rename")) },
                    onClick = { menuOpen = false; ThemeDialogs.renaming = current },
                    enabled = current != null,
                )
                DropdownMenuItem(
                    text = { Text(Strings.get("theme.delete")) },
                    onClick = { menuOpen = false; ThemeDialogs.deleting = current },
                    enabled = current != null,
                )
                HorizontalDivider()
                DropdownMenuItem(
                    text = { Text(Strings.get("theme.open.folder")) },
                    onClick = {
                        menuOpen = false
                        // Create it if it doesn't exist yet.
                        ResearchThemes.folder().let { it.mkdirs(); CompanionChooser.openInApp(it) }
                    },
                )
            }
        }
    }

    // The flag is cleared before create runs, so the dialog closes even when create returns null;
    // in that case nothing is opened and no analytics event is sent.
    if (ThemeDialogs.newThemeOpen) {
        NewThemeDialog(
            onCreate = { name ->
                ThemeDialogs.newThemeOpen = false
                ResearchThemes.create(name)?.let { file ->
                    // Never the user-typed name.
                    Analytics.featureUsed(
                        Analytics.Feature.THEME_CREATED,
                        Analytics.Via.MENU,
                        Analytics.Surface.THEME,
                    )
                    open(file)
                }
            },
            onDismiss = { ThemeDialogs.newThemeOpen = false },
        )
    }

    // The dialog stays up while renaming holds a file; onDismiss setting it back to null is what
    // removes it.
    ThemeDialogs.renaming?.let { theme ->
        RenameThemeDialog(
            theme = theme,
            rename = { name -> ThemeActions.rename(workspace, theme, name) },
            scope = scope,
            onDismiss = { ThemeDialogs.renaming = null },
        )
    }

    // Delete reports only a Boolean; onDismiss clears the deleting field, which removes the
    // dialog.
    ThemeDialogs.deleting?.let { theme ->
        DeleteThemeDialog(
            theme = theme,
            delete = { ThemeActions.delete(workspace, theme) },
            scope = scope,
            onDismiss = { ThemeDialogs.deleting = null },
        )
    }
}

/**
 * Its state is kept as MutableState objects as well as delegated vars, because runRenameTheme
 * receives the states themselves and so can read and set the name, problem message and busy flag
 * from the coroutine.
 */
@Composable
private fun RenameThemeDialog(
    theme: File,
    rename: suspend (String) -> ResearchThemes.Renamed,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    // All three are keyed on theme, so opening the dialog for another file starts fresh with that
    // file's name, no message and not busy.
    val nameState = remember(theme) { mutableStateOf(theme.nameWithoutExtension) }
    var name by nameState
    val problemState = remember(theme) { mutableStateOf<String?>(null) }
    var nameProblem by problemState
    val busyState = remember(theme) { mutableStateOf(false) }
    var busy by busyState
    val requester = remember { FocusRequester() }
    // Focus is requested once on open; a failing request is caught so the dialog still shows, only
    // without a focused field.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }

    // The Save button and the keyboard Done action both go through confirm, so both share its
    // guard: a blank name such as three spaces, or a rename already running, does nothing.
    val confirm = {
        val typed = name
        if (typed.isNotBlank() && !busy) {
            // Set before launching, so a second Save or Done press in the meantime is rejected by
            // the busy check above.
            busy = true
            // A refused rename (the name taken, unusable or not moved) keeps the dialog open with its
            // reason, so the user can try another name.
            scope.launch { runRenameTheme(rename, onDismiss, nameState, problemState, busyState) }
        }
    }

    // Editing the name clears any earlier refusal message, so the error styling only ever refers
    // to the last attempted name.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { confirm() }, enabled = name.isNotBlank() && !busy) {
                Text(Strings.get("action.save"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Strings.get("action.cancel")) } },
        title = { Text(Strings.get("theme.rename.title")) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = it
                    nameProblem = null
                },
                singleLine = true,
                label = { Text(Strings.get("comment.theme.name")) },
                isError = nameProblem != null,
                supportingText = nameProblem?.let { message -> { Text(message) } },
                modifier = Modifier.focusRequester(requester),
                keyboardActions = KeyboardActions(onDone = { confirm() }),
            )
        },
    )
}

/**
 * Confirms deletion of theme and runs delete in the parent's scope; the Boolean result decides
 * whether the dialog closes or stays open with a failure line.
 */
@Composable
private fun DeleteThemeDialog(
    theme: File,
    delete: suspend () -> Boolean,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    // Keyed on theme, so a dialog for another file starts not busy and without an error.
    var busy by remember(theme) { mutableStateOf(false) }
    var error by remember(theme) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        val deleted = delete()
                        // busy is cleared in both outcomes, so after a failure the Delete button
                        // is enabled again for a retry, while the error line stays until the
                        // dialog closes.
                        busy = false
                        if (deleted) onDismiss() else error = true
                    }
                },
            ) { Text(Strings.get("action.delete")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Strings.get("action.cancel")) } },
        title = { Text(Strings.get("theme.delete.title", theme.nameWithoutExtension)) },
        text = {
            Column {
                // The body text comes from ThemeActions.deleteMessage, and the failure line is
                // added under it only after a delete returned false.
                Text(ThemeActions.deleteMessage(theme))
                if (error) {
                    Text(
                        Strings.get("theme.change.failed"),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
    )
}

/**
 * The name is handed to onCreate as typed, without trimming, so " Ideas " keeps its spaces.
 */
@Composable
private fun NewThemeDialog(onCreate: (String) -> Unit, onDismiss: () -> Unit) {
    // Not keyed, but ThemeButton only composes this dialog while newThemeOpen is set, so each
    // opening starts with an empty field.
    var name by remember { mutableStateOf("") }
    // Focus the name field when the dialog opens.
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        runCatching { requester.requestFocus() }
    }
    // Unlike the rename dialog there is no Done keyboard action here; only the Create button
    // submits, and only for a non-blank name.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { if (name.isNotBlank()) onCreate(name) }, enabled = name.isNotBlank()) { Text(Strings.get("action.create")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Strings.get("action.cancel")) } },
        title = { Text(Strings.get("theme.new")) },
        text = {
            OutlinedTextField(
                value = name, onValueChange = { name = it }, singleLine = true,
                label = { Text(Strings.get("comment.theme.name")) },
                modifier = Modifier.focusRequester(requester),
            )
        },
    )
}
