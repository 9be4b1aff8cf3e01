/*
 * Holds one structure entry: a required id with an optional title and method.
 */
package com.bradania.zotero.reader

data class StructureEntry(val id: String, val title: String?, val method: String?)
