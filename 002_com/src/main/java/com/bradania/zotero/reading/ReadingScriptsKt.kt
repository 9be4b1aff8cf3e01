@file:JvmName("ReadingScriptsKt")

package com.bradania.zotero.reading

import androidx.compose.ui.text.AnnotatedString

/**
 * Adds the script style of each run over its range (see [ReadingScripts]).
 */
fun AnnotatedString.Builder.addScriptStyles(
    runs: List<ScriptRun>,
    shift: ReadingScripts.Shift,
) {
    // Run offsets index the shown text, which keeps its length, so each range applies unchanged.
    for (run in runs) addStyle(ReadingScripts.style(run, shift), run.start, run.end)
}
