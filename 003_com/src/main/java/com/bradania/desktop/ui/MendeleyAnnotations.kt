package com.bradania.desktop.ui

import com.bradania.mendeley.mendeley.MendeleyAnnotationRow

/**
 * Mendeley annotation rows. [reading] distinguishes a fetch in flight from a known-empty result;
 * both have no rows.
 */
class MendeleyAnnotations(val rows: List<MendeleyAnnotationRow>, val reading: Boolean)
