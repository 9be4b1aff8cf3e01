package com.bradania.mendeley.reading

/**
 * Validation knobs for the marginal-stamp rules.
 *
 *  - [everyPageMarginStamp]: every page's outer margin carries a stamp.
 *  - [firstPageMarginColumn]: page 1's margin carries a column.
 */
data class TemplateRules(
    val everyPageMarginStamp: Boolean,
    val firstPageMarginColumn: Boolean,
) {
    companion object {
        /**
         * Both rules are switched on together; use this when every marginal-stamp check should be
         * enforced.
         */
        val EVERY_RULE = TemplateRules(everyPageMarginStamp = true, firstPageMarginColumn = true)
    }
}
