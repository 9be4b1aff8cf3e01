package com.bradania.desktop.ocr.win

/** One column in a table's row layout, in declared (= physical) order. */
internal sealed interface Col {
    /**
     * Always written out at this width, whatever the table sizes are.
     */
    data class Fixed(val bytes: Int) : Col   // a plain integer of this width
    /**
     * Heap indexes are 2 or 4 bytes wide, depending on the heap-size flags of the stream header.
     */
    data object Str : Col               // #Strings index (heap offset)
    data object Guid : Col              // #GUID index
    data object Blob : Col              // #Blob index
    /**
     * Holds 2 bytes while the target table has fewer than 65536 rows, otherwise 4.
     */
    data class Index(val table: Int) : Col   // simple table index
    data class CodedIndex(val kind: Coded) : Col
}
