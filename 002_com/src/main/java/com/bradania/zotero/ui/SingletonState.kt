package com.bradania.zotero.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.structuralEqualityPolicy

/**
 * Creates Compose snapshot state for singleton holders.
 *
 * When called inside a snapshot, the state is created there directly.
 * Otherwise it is created inside a fresh mutable snapshot that is applied
 * right away, so the new state is committed to the global snapshot.
 */
inline fun <S> singletonState(create: () -> S): S =
    if (Snapshot.isInSnapshot) create()
    else Snapshot.withMutableSnapshot(create)

/**
 * The default structural equality policy means setting a value equal to the current one does not
 * count as a change.
 */
fun <T> singletonStateOf(
    value: T,
    policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy()
): MutableState<T> = singletonState { mutableStateOf(value, policy) }

/**
 * This stores a primitive Int without boxing, unlike singletonStateOf(Int).
 */
fun singletonIntStateOf(value: Int): MutableIntState =
    singletonState { mutableIntStateOf(value) }

fun singletonFloatStateOf(value: Float): MutableFloatState =
    singletonState { mutableFloatStateOf(value) }

/**
 * The map is created empty. Entries added later go through the normal snapshot rules, not through
 * singletonState.
 */
fun <K, V> singletonStateMapOf(): SnapshotStateMap<K, V> =
    singletonState { mutableStateMapOf() }
