/*
 * Declares a single empty object with no members, state or behavior.
 */
package com.bradania.desktop.reader

object SectionDivider
