package com.bradania.mendeley.reading

/** A run of column edges: its start, its reach and how many lines it covers. */
internal class ColumnEdgeRun(val start: Float, val reach: Float, val lineCount: Int)
