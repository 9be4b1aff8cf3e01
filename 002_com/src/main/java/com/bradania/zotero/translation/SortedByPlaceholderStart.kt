/*
 * Orders pairs by the start of their IntRange; the second element is ignored.
 */
package com.bradania.zotero.translation

import java.util.Comparator

internal val sortedByPlaceholderStart: Comparator<Pair<IntRange, *>> = compareBy { it.first.first }
