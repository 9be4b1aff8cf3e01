package com.bradania.mendeley.reading

/**
 * Reference to the `otherCaptionBoxes` helper of [FigureRegionDetector.associateRegions],
 * bound to the page's [captions] and applied to one caption at a time.
 */
internal class OtherCaptionBoxesFunction(
    private val captions: List<FigureRegionDetector.Caption>,
) : (FigureRegionDetector.Caption) -> List<Box> {
    /**
     * Each call passes the full page list, so the helper itself must skip the caption it is given.
     */
    override fun invoke(caption: FigureRegionDetector.Caption): List<Box> =
        FigureRegionDetector.`associateRegions$otherCaptionBoxes`(captions, caption)
}
