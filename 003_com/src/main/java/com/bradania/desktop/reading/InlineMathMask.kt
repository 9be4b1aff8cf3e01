package com.bradania.desktop.reading

import android.graphics.RectF
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.mendeley.reading.InlineMathSpan
import java.util.concurrent.CancellationException

/**
 * Loads the mask bitmap for an inline math [span] through [load]. A failed load leaves the value
 * null; cancellation is passed on.
 */
internal suspend fun ProduceStateScope<ImageBitmap?>.loadInlineMath(
    span: InlineMathSpan,
    pxPerPoint: Float,
    load: suspend (pageIndex: Int, box: RectF, pxPerPoint: Float) -> ImageBitmap,
) {
    // The value is written only once the load returns; any failure other than cancellation leaves
    // null, so the mask is simply not drawn.
    value = try {
        load(span.pageIndex, span.box(), pxPerPoint)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
}
