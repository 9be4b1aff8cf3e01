package com.bradania.desktop.family

import androidx.compose.runtime.MutableState
import com.bradania.mendeley.family.FamilyPrice

/**
 * Checks the entered Family code, stores the outcome and clears the busy flag.
 */
internal suspend fun submitFamilyCode(
    check: suspend (String) -> FamilyPrice.CodeOutcome,
    input: MutableState<String>,
    outcome: MutableState<FamilyPrice.CodeOutcome?>,
    busy: MutableState<Boolean>,
) {
    // The busy flag is cleared only after the check returns. If the check throws, the flag stays
    // set.
    outcome.value = check(input.value)
    busy.value = false
}
