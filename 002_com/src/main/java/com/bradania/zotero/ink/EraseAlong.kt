package com.bradania.zotero.ink

/**
 * Erases around [last], converted from screen to page coordinates by the
 * touch's zoom, within the touch's eraser radius.
 */
internal class EraseAlong(private val sheet: NoteInkSheet, private val last: NoteInkSheet.Sample, private val touch: NoteInkSheet.Touch) {
    suspend operator fun invoke() {
        // Dividing by zoom maps screen to page coordinates, so at zoom 2 a touch at x 300 erases
        // at page x 150; the radius is passed undivided.
        sheet.eraseAt(last.position.x / touch.zoom, last.position.y / touch.zoom, touch.eraseRadius)
    }
}
