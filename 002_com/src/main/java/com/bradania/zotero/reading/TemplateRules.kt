package com.bradania.zotero.reading

/**
 * The margin-note rules the host sends to the template.
 */
data class TemplateRules(
    /** Stamp the verse number on every page a verse appears, not only the first. */
    val everyPageMarginStamp: Boolean = false,
    /** Write the margin note in its own column on the first page. */
    val firstPageMarginColumn: Boolean = false,
    /** The publisher's subset fonts may repair the core's text, or the core's subset text is quarantined. */
    val subsetMayRepairCore: Boolean = false,
    val subsetCoreIsQuarantined: Boolean = false,
    /** Text repeated in the margins is suspected to be a download stamp. */
    val suspectRepeatedMargins: Boolean = false,
) {
    /**
     * EVERY_RULE turns on both margin rules together; a host that wants only one must build its
     * own TemplateRules instead of copying this one.
     */
    companion object {
        /**
         * The shipped rules: both true.
         */
        val EVERY_RULE = TemplateRules(
            everyPageMarginStamp = true,
            firstPageMarginColumn = true,
        )
    }
}
