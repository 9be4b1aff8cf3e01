package com.bradania.mendeley.reading

/** Horizontal extent of one column. */
internal class ColumnSpan(val start: Float, val end: Float)
