/*
 * Base comparator that orders MentionFound by line; chain thenByX or thenByOrder to break ties.
 */
package com.bradania.zotero.translation

import java.util.Comparator

internal val mentionFoundByLine: Comparator<MentionFound> = compareBy { it.line }
