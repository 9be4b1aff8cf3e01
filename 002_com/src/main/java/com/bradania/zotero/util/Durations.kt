/*
 * Holds time-span constants; DAY_MILLIS works out to 86,400,000 milliseconds.
 */
package com.bradania.zotero.util

const val DAY_MILLIS = 24L * 60 * 60 * 1000
