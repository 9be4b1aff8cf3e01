package com.bradania.mendeley.pdf

import android.graphics.RectF

/** Font size of a line box, taking a line height of 1.2 em. */
internal fun nominalSize(rect: RectF) = (rect.top - rect.bottom) / 1.2f
