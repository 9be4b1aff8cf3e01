/*
 * Mirrors the billing unlock flag into LaTeXFamilyState and notifies the writer each time the flag
 * flips.
 */
package com.bradania.desktop.family

import androidx.compose.runtime.snapshotFlow
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.family.latex.LaTeXFamilyState
import com.bradania.mendeley.family.latex.LaTeXFamilyWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

internal class UnlockWatcher(
    private val made: LaTeXFamilyWriter,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // The flag's value at start is dropped, so only later flips act.
        snapshotFlow { BillingStore.entitlements.isUnlocked }
            .distinctUntilChanged()
            .drop(1)
            .collect { unlocked ->
                LaTeXFamilyState.unlocked = unlocked
                // Called after the state update, once per distinct flip.
                made.noteChange(0L)
            }
    }
}
