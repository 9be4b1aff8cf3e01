package com.bradania.mendeley.reading

import com.bradania.mendeley.core.CoreEmbeddedStructure

/** A link destination and the nesting depth it sits at. */
data class SectionAnchor(val destination: CoreEmbeddedStructure.Destination, val depth: Int)
