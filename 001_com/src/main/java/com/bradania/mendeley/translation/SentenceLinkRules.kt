package com.bradania.mendeley.translation

/**
 * Decides when a sentence is linked to its twin.
 */
object SentenceLinkRules {

	/**
	 * True when there is a [twin], the link is not [inPlace], the twin is in the
	 * [sameDocument], the panel is not in [readingMode], and the sentence is [painted].
	 */
	fun linksSentences(
		twin: Boolean,
		inPlace: Boolean,
		sameDocument: Boolean,
		readingMode: Boolean,
		painted: Boolean,
	): Boolean = twin && !inPlace && sameDocument && !readingMode && painted
}
