package com.bradania.desktop.reading

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears the link's hover state whenever a new range is emitted.
 */
internal class LinkClearCollector(private val link: DesktopReadingSentenceLink) :
    FlowCollector<Pair<Int, Int>> {
    /**
     * The emitted range itself is ignored; any emission clears the state.
     */
    override suspend fun emit(range: Pair<Int, Int>) {
        link.clear()
    }
}
