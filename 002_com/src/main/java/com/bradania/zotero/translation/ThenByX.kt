/*
 * Adds a tie-break on x, compared as Double, after the receiver comparator.
 */
package com.bradania.zotero.translation

import java.util.Comparator

internal fun Comparator<MentionFound>.thenByX(): Comparator<MentionFound> = thenBy { it.x }
