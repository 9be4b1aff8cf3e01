package com.bradania.mendeley.util

/**
 * Walks this throwable and its causes, yielding at most [limit] entries.
 * A throwable that is its own cause ends the walk.
 */
fun Throwable.causeChain(limit: Int = 8): Sequence<Throwable> =
    generateSequence(this) { current ->
        current.cause?.takeIf { it !== current }
    }.take(limit)
