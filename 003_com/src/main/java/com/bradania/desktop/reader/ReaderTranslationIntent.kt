/*
 * Defines three ReaderTranslationIntent constants; the enum carries no fields or behaviour.
 */
package com.bradania.desktop.reader

enum class ReaderTranslationIntent { IN_PLACE, TWIN, SETTINGS }
