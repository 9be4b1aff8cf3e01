/*
 * Holds a caption list and, for any given caption, returns the boxes FigureRegionDetector computes
 * from both.
 */
package com.bradania.zotero.reading

internal class OtherCaptionBoxesFunction(
    private val captions: List<FigureRegionDetector.Caption>,
) : (FigureRegionDetector.Caption) -> List<Box> {
    override fun invoke(caption: FigureRegionDetector.Caption): List<Box> =
        FigureRegionDetector.`associateRegions$otherCaptionBoxes`(
            captions, caption,
        )
}
