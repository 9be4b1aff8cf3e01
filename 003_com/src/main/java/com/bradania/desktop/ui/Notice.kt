/*
 * A text message plus an isError flag that defaults to false.
 */
package com.bradania.desktop.ui

internal data class Notice(val text: String, val isError: Boolean = false)
