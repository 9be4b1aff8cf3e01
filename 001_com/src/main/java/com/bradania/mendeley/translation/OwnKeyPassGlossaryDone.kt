package com.bradania.mendeley.translation

import kotlin.jvm.internal.Ref

/**
 * Called when the glossary step finishes: the glossary is no longer
 * pending, and if none was made the pass stops.
 */
internal fun ownKeyPassGlossaryDone(
    made: Boolean,
    glossaryPending: Ref.BooleanRef,
    stopping: Ref.BooleanRef,
) {
    // Cleared even on failure, so nothing keeps waiting on a glossary that will not come.
    glossaryPending.element = false
    if (!made) stopping.element = true
}
