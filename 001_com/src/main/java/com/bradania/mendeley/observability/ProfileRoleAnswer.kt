package com.bradania.mendeley.observability

import com.bradania.mendeley.onboarding.RoleSurvey

/**
 * The `answer` property of `profile_answered`: one case per survey answer.
 * [RoleSurvey.Answer.Skipped] and [RoleSurvey.Answer.Dismissed] are the sheet's
 * two departures; everything else is a role key.
 */
@Suppress("MagicNumber")
enum class ProfileRoleAnswer(val wire: String) {
    /**
     * The wire strings are sent as the answer property; renaming one splits it from earlier data.
     */
    UNDERGRAD("undergrad"),
    GRADUATE("graduate"),
    RESEARCHER("researcher"),
    CLINICAL("clinical"),
    OTHER("other"),
    SKIPPED("skipped"),
    // The survey sheet was dismissed without an answer.
    DISMISSED("dismissed"),
    /**
     * The semicolon ends the entries before the companion object.
     */
    ;

    companion object {
        /**
         * An exhaustive when with no else, so a new role or answer case fails to compile until it
         * has a mapping here.
         */
        fun of(answer: RoleSurvey.Answer): ProfileRoleAnswer = when (answer) {
            is RoleSurvey.Answer.Given -> when (answer.role) {
                RoleSurvey.Role.UNDERGRAD -> UNDERGRAD
                RoleSurvey.Role.GRADUATE -> GRADUATE
                RoleSurvey.Role.RESEARCHER -> RESEARCHER
                RoleSurvey.Role.CLINICAL -> CLINICAL
                RoleSurvey.Role.OTHER -> OTHER
            }
            RoleSurvey.Answer.Skipped -> SKIPPED
            RoleSurvey.Answer.Dismissed -> DISMISSED
        }
    }
}
