package com.bradania.mendeley.reading

/** Horizontal extent of one column. */
private class ColumnSpan(val start: Float, val end: Float)
