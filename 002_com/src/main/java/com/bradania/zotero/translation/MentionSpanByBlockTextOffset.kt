/*
 * Orders mention spans by ascending blockTextOffset; spans with equal offsets compare as equal.
 */
package com.bradania.zotero.translation

import java.util.Comparator

internal val mentionSpanByBlockTextOffset: Comparator<TranslationUnitPayload.MentionSpan> =
	compareBy { it.blockTextOffset }
