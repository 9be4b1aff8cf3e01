package com.bradania.mendeley.reading

/** Vertical reach of a page's head and foot bands. */
data class BandReach(val head: Float, val foot: Float)
