package androidx.core.content

import android.content.SharedPreferences

/** Edits the preferences in [action], then commits (when [commit]) or applies the change. */
inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    if (commit) editor.commit() else editor.apply()
}
