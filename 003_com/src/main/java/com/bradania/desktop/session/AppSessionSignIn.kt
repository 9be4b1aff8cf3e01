package com.bradania.desktop.session

import com.bradania.desktop.auth.LoopbackSignIn
import com.bradania.mendeley.mendeley.OAuthCallback

/** The real sign-in, through [LoopbackSignIn]. */
internal suspend fun signIn(onShown: () -> Unit): OAuthCallback =
    LoopbackSignIn().authorize(onShown = onShown)
