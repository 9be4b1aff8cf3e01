package com.bradania.mendeley.webdav

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Reads the files of a folder ahead of the reader.
 *
 * Each entry is fetched the first time it is asked for, and the one after it is
 * started along with it. At most [PARALLEL] fetches run at once.
 *
 * @constructor [read] fetches one entry and may throw: the failure is kept with the
 * entry, and thrown again where the entry is asked for.
 * @param scope the scope the fetches run in.
 */
class WebDavBatch(
    private val scope: CoroutineScope,
    val items: List<WebDavItem>,
    private val read: suspend (WebDavItem) -> ByteArray,
) {
    /**
     * One slot per entry; a null slot means the entry has not been started yet.
     */
    private val fetches = arrayOfNulls<Deferred<Result<ByteArray>>>(items.size)
    /**
     * Shared by every fetch, so a started fetch may wait here before it reads.
     */
    private val permits = Semaphore(PARALLEL)

    /**
     * @return the bytes of the entry [index]; the next entry is started with it.
     * @throws IndexOutOfBoundsException if [index] is out of [items].
     */
    suspend fun bytes(index: Int): ByteArray {
        // Starting the entry first lets the next one queue behind it for a permit.
        val fetch = start(index) ?: throw IndexOutOfBoundsException(index.toString())
        start(index + 1)
        // A kept failure is thrown here on every call for this entry, not only the first.
        return fetch.await().getOrThrow()
    }

    /**
     * Cancels every fetch that has been started.
     */
    fun cancel() {
        // A cancelled fetch stays in its slot, so asking for that entry later fails rather than
        // fetching again.
        fetches.forEach { it?.cancel() }
    }

    private fun start(index: Int): Deferred<Result<ByteArray>>? {
        if (index !in items.indices) return null
        // An entry is fetched once; later calls share the same fetch.
        return fetches[index]
            ?: scope.async { runCatching { permits.withPermit { read(items[index]) } } }
                .also { fetches[index] = it }
    }

    companion object {
        const val PARALLEL = 2
    }
}
