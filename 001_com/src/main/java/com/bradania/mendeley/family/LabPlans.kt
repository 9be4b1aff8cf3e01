package com.bradania.mendeley.family

import com.bradania.mendeley.help.Guide

/**
 * The plans-and-pricing link the lab sign-up surfaces act on — one definition,
 * so every surface points at the same page.
 *
 * The path carries the user's chosen language; the anchor lands on the
 * annual-seats section.
 */
internal object LabPlans {
    /** Fragment of the annual-seats section on the plans page. */
    const val ANCHOR = "annual-seats"

    /** The plans page, in the user's language, at the annual-seats section. */
    fun url(siteLang: String?): String = "https://vendor-site.example" + Guide.langPath(siteLang) + "/institutions/#" + ANCHOR

    /** True when there is at least one group; a null count counts as none. */
    fun showsPurchaseLine(groupCount: Int?): Boolean = (groupCount ?: 0) >= 1
}
