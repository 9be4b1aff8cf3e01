/*
 * Lists the tints a legend entry may take; LegendEntry defaults to PLAIN.
 */
package com.bradania.desktop.ui

enum class LegendTint {
    PLAIN,
    PRIMARY,
    SECONDARY,
    GREEN,
    AMBER,
}
