/*
 * Connects the shared TranslationAILabel to this desktop's strings and clipboard.
 * translationAILabel supplies the label texts, and rememberTranslationAILabel caches the result
 * for composition. LabelledCopies gives the composables under it a LabellingClipboard that wraps
 * the current clipboard with that label, so copies made there go through it.
 */
package com.bradania.desktop.translation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboard
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.translation.TranslationAILabel

/** The current AI label, built from this desktop's strings, or null when none applies. */
fun translationAILabel(): TranslationAILabel? =
	TranslationAILabel.current(
		label = { Strings["reading.translation.aiLabel"] },
		appendedPattern = { Strings["reading.translation.aiLabel.appended", it] },
	)

/**
 * [translationAILabel], remembered across recompositions and rebuilt when the
 * own-key revision or the locale changes.
 */
@Composable
fun rememberTranslationAILabel(): TranslationAILabel? {
	// Both values are keys: a change in either rebuilds the label.
	val revision = OwnKey.live?.revision
	// Read during composition, so a locale change recomposes this and the label is rebuilt in the
	// new language.
	val locale = Strings.locale
	// remember reruns its block only when a key changes, so between changes
	// TranslationAILabel.current is not called again.
	return remember(revision, locale) { translationAILabel() }
}

/**
 * Every selectable place under [content] copies through [label]. Nothing is
 * wrapped without a label.
 */
@Composable
fun LabelledCopies(
	label: TranslationAILabel?,
	content: @Composable () -> Unit,
) {
	// With no label, content gets the ambient clipboard unchanged and no wrapper is created.
	if (label == null) {
		content()
		return
	}
	// Swap the clipboard provider that copies under [content] resolve.
	val delegate = LocalClipboard.current
	// Keyed on both, so a new outer clipboard or a new label replaces the wrapper instead of
	// copying through a stale one.
	val clipboard = remember(delegate, label) { LabellingClipboard(delegate, label) }
	// Only composables inside content see the wrapper; the rest of the tree keeps the original
	// clipboard.
	CompositionLocalProvider(LocalClipboard provides clipboard, content = content)
}
