/*
 * Returns margin stamp strings per page, delegating wholly to pageStamps.on.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.MarginStampCleanup

internal suspend fun loadPageStamps(
    pageStamps: MarginStampCleanup.PageStamps,
    pages: Set<Int>,
): Map<Int, List<String>> = pageStamps.on(pages)
