/*
 * Carries joined text together with its separate line texts and a list of integer offsets.
 */
package com.bradania.mendeley.reading

class JoinedLines(val text: String, val lineTexts: List<String>, val offsets: List<Int>)
