/*
 * Writes one finished own-key unit into the session state and updates counters that the pass
 * shares through Ref holders. The liveness test and the state write run in the same engineLock
 * block, so a unit is written only if the lease was live when checked. Live outcomes then adjust
 * the run of failures, queue a save and advance the progress count; stopping is set on a dead
 * lease or after three failures in a row.
 */
package com.bradania.mendeley.translation

import android.util.Log
import com.bradania.mendeley.translation.ReadingTranslationSession.Lease
import com.bradania.mendeley.translation.ReadingTranslationSession.Outcome
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.isActive

/**
 * Handles one own-key unit's outcome from the channel: while the lease is
 * still live it is written to the state, otherwise the unit is abandoned
 * and the pass stops. Three failures in a row also stop the pass.
 */
internal fun ReadingTranslationSession.ownKeyPassLanded(
    pair: Pair<ReadingTranslationUnit, Outcome>,
    inFlight: LinkedHashMap<String, ReadingTranslationUnit>,
    lease: Lease,
    context: CoroutineContext,
    stopping: Ref.BooleanRef,
    roadFailures: Ref.IntRef,
    done: Ref.IntRef,
    units: Ref.ObjectRef<List<ReadingTranslationUnit>>,
) {
    val (unit, outcome) = pair
    // Removed before the liveness test, so the unit leaves inFlight whether it is written or
    // abandoned.
    inFlight.remove(unit.id)
    val live = synchronized(engineLock) {
        (context.isActive && lease.generation == generation)
            .also { live -> if (live) when (outcome) {
                is Outcome.Text -> state.put(
                    unit,
                    outcome.text,
                    outcome.stoppedBy,
                    outcome.origin,
                    outcome.systemMade,
                )
                is Outcome.Failed -> state.failed(unit)
                Outcome.Refused -> state.failed(
                    unit,
                    true,
                    promptContext(),
                )
            } }
    }
    if (!live) {
        state.abandon(unit)
        Log.i("BradaniaTranslate", "unit ${unit.id} came back after the session was closed; dropped")
        stopping.element = true
        return
    }
    if (outcome is Outcome.Text) onLanded?.invoke(outcome.engine)
    // Refused resets the run like Text, so only consecutive Failed outcomes count: Failed, Failed,
    // Refused, Failed leaves 1.
    when (outcome) {
        is Outcome.Text -> roadFailures.element = 0
        is Outcome.Failed -> {
            Log.w("BradaniaTranslate", "unit ${unit.id} failed: ${outcome.reason}")
            roadFailures.element++
        }
        Outcome.Refused -> {
            roadFailures.element = 0
            Log.w("BradaniaTranslate", "unit ${unit.id}: the model's answer is no translation")
        }
    }
    queueSave()
    // The stopping test keeps this warning from repeating once the pass is already stopping.
    if (roadFailures.element >= 3 && !stopping.element) {
        Log.w("BradaniaTranslate", "pass stopping: ${roadFailures.element} units in a row could not be translated")
        stopping.element = true
    }
    // Reached only for live outcomes, so abandoned units never count; progress logs at 10, 20 and
    // so on.
    done.element++
    if (done.element % 10 == 0) {
        Log.i("BradaniaTranslate", "translated ${done.element} of ${units.element.size}")
    }
}
