/*
 * Immutable block and line pair; a plain class, so equality is by identity.
 */
package com.bradania.zotero.translation

internal class MentionAt(
	val block: Int,
	val line: Int,
)
