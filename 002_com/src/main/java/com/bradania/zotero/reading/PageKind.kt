/*
 * Lists four page kinds, each paired with the lowercase string stored in wire.
 */
package com.bradania.zotero.reading

enum class PageKind(val wire: String) {
    FIRST("first"),
    BODY("body"),
    FIGURES("figures"),
    REFERENCES("references"),
}
