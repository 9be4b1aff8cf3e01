/*
 * Holds one mention with the line, x and order values that the comparators sort by.
 */
package com.bradania.zotero.translation

internal class MentionFound(
	val line: Int,
	val x: Double,
	val along: Double,
	val order: Int,
	val mention: TranslationUnitPayload.MentionAst.Mention,
)
