/*
 * Acts as an adaptive semaphore. acquire takes a seat or queues a deferred. release and allowance
 * growth pass freed seats to waiters through handOn, and all state changes happen under one lock.
 * Callers pair each acquire with a release and report outcomes with noteCalm or notePressure.
 */
package com.bradania.mendeley.ai

import kotlinx.coroutines.CompletableDeferred

/**
 * The shared limit on own-key calls in flight. The allowance adapts to the server: pressure
 * (rate limits, unavailability, unreachable) halves it, and a run of calm calls raises it by one,
 * between [MIN] and [MAX]. [acquire] waits while the calls in flight fill the allowance.
 */
class OwnKeyConcurrency(start: Int = START) {
    private val lock = Any()
    /**
     * Waiters in arrival order; each deferred is completed only after its seat is counted in
     * inFlight.
     */
    private val waiting = ArrayDeque<CompletableDeferred<Unit>>()
    private var calm = 0

    /** How many calls may be in flight now. */
    @Volatile
    var allowed: Int = start.coerceIn(MIN, MAX)
        private set

    /** How many calls hold a seat now. */
    @Volatile
    var inFlight: Int = 0
        private set

    /** Takes a seat, waiting until one is free. */
    suspend fun acquire() {
        val wait = synchronized(lock) {
            if (inFlight < allowed) {
                inFlight++
                null
            } else {
                CompletableDeferred<Unit>().also { waiting.addLast(it) }
            }
        }
        if (wait == null) return
        try {
            // The wait runs outside the lock, so releases can proceed meanwhile.
            wait.await()
        } catch (e: Throwable) {
            // A cancelled waiter gives back the seat it may have been handed meanwhile.
            synchronized(lock) {
                // If the deferred is no longer queued, handOn already counted a seat for it, so
                // that seat is passed on.
                if (!waiting.remove(wait)) {
                    inFlight--
                    handOn()
                }
            }
            throw e
        }
    }

    /** Gives a seat back. */
    fun release() {
        synchronized(lock) {
            if (inFlight > 0) inFlight--
            handOn()
        }
    }

    /** A call went through without trouble; enough of them in a row raise the allowance. */
    fun noteCalm() {
        synchronized(lock) {
            calm++
            if (calm >= CALM_TO_GROW && allowed < MAX) {
                // With allowed at 4, the eighth calm call in a row raises it to 5 and lets one
                // waiter in.
                allowed++
                calm = 0
                handOn()
            }
        }
    }

    /** The server pushed back: the allowance halves. */
    fun notePressure() {
        synchronized(lock) {
            calm = 0
            // Halving rounds down and stops at MIN: 5 becomes 2, and 1 stays 1. Calls already in
            // flight keep their seats, so inFlight may exceed allowed until they release.
            allowed = (allowed / 2).coerceAtLeast(MIN)
        }
    }

    /** Seats freed or added go to the waiters in order. Called under [lock]. */
    private fun handOn() {
        while (inFlight < allowed) {
            val next = waiting.removeFirstOrNull() ?: return
            inFlight++
            next.complete(Unit)
        }
    }

    companion object {
        const val MIN = 1
        const val MAX = 8
        const val START = 4
        const val CALM_TO_GROW = 8

        /** The one limiter every own-key translation shares. */
        val shared = OwnKeyConcurrency()
    }
}
