/*
 * Holds one FAQ entry's identifiers; anchor defaults to null.
 */
package com.bradania.desktop.ui

class FaqEntry(
    val id: String,
    val number: String,
    val slug: String,
    val anchor: String? = null,
)
