/*
 * Adds order as a tie-breaker when the receiver comparator finds two mentions equal.
 */
package com.bradania.zotero.translation

import java.util.Comparator

internal fun Comparator<MentionFound>.thenByOrder(): Comparator<MentionFound> = thenBy { it.order }
