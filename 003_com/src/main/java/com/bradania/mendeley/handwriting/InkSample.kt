package com.bradania.mendeley.handwriting

/** One captured pointer sample. */
data class InkSample(val x: Float, val y: Float, val t: Float)
