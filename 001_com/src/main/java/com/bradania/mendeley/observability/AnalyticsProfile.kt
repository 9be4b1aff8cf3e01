package com.bradania.mendeley.observability

import com.bradania.mendeley.onboarding.RoleSurvey

/** The role, re-picked on Profile. */
fun Analytics.profileRole(answer: RoleSurvey.Answer) = signal(
    "Profile.role",
    mapOf("role" to ProfileRoleAnswer.of(answer).wire),
)
