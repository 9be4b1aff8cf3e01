package com.bradania.mendeley.pdf

/** How pages follow one another on screen: turned over as a whole, or flowing past one another as one long strip. */
enum class ScrollMode { PAGED, VERTICAL, HORIZONTAL }
