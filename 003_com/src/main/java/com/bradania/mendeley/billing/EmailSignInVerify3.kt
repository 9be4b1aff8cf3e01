package com.bradania.mendeley.billing

import com.bradania.mendeley.observability.Analytics

/** Hands a completed email sign-in to the [EmailSignIn.signedIn] callback. */
internal suspend fun reportSignedIn(from: Analytics.EmailSignInOrigin) = EmailSignIn.signedIn(from)
