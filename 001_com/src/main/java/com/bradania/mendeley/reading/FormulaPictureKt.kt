@file:JvmName("FormulaPictureKt")

package com.bradania.mendeley.reading

import android.graphics.RectF

/** PDF page-space rectangle as the platform's `RectF`. */
fun ReadingPdfBox.toPageRect(): RectF = RectF(minX.toFloat(), maxY.toFloat(), maxX.toFloat(), minY.toFloat())
