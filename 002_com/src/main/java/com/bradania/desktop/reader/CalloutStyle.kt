package com.bradania.desktop.reader

/** The colour style of a note pill (callout); NEUTRAL is the grey default. */
enum class CalloutStyle { NEUTRAL, PINK, BLUE, GOLD, MINT, GREEN }
