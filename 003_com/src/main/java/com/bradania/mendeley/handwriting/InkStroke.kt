package com.bradania.mendeley.handwriting

/** One handwritten stroke. */
data class InkStroke(
    val id: String,
    val samples: List<InkSample>,
    /** Pen width; pads [bounds] by half a width on each side. */
    val width: Float = 0f,
) {
    /** Bounds of the centre-line, padded by half the pen width. */
    val bounds: InkBox by lazy {
        // Negative inset grows the box, e.g. width 4 adds 2 on every side.
        InkBox.of(samples).inset(-width / 2f, -width / 2f)
    }

    /**
     * Time stays unchanged; width and id carry over.
     */
    fun translated(dx: Float, dy: Float): InkStroke =
        InkStroke(id, samples.map { InkSample(it.x + dx, it.y + dy, it.t) }, width)
}
