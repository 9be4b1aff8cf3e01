package com.bradania.desktop.reading

/** Supplies the model's translation overview on demand. */
private class TranslationOverviewProvider(
    private val model: ReadingSurfaceModel,
) : () -> String {
    /**
     * Reads the overview again on each call, so results follow model changes.
     */
    override fun invoke(): String = model.translationOverview()
}
