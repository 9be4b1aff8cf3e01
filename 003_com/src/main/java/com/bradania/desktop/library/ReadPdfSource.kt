/*
 * Adapts a source to the suspend (CoroutineScope) -> ByteArray function shape.
 */
package com.bradania.desktop.library

import kotlinx.coroutines.CoroutineScope

/** Reads a source's bytes. */
internal class ReadPdfSource(private val source: LibraryAdd.Source) :
    suspend (CoroutineScope) -> ByteArray {
    /**
     * The scope goes unused; source.read() supplies the bytes.
     */
    override suspend fun invoke(scope: CoroutineScope) = source.read()
}
