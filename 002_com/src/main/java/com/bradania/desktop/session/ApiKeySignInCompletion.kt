package com.bradania.desktop.session

import android.util.Log

import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroCredentials
import com.bradania.zotero.zotero.ZoteroOAuth

/**
 * Completes a key sign-in: persists the account, records the sign-in, refreshes entitlements,
 * and, when the key can write, dismisses the key sign-in prompt and reports the sign-in.
 *
 * @return unit. The account is persisted; entitlement failures are only logged.
 */
internal class ApiKeySignInCompletion(
    private val form: AppSession.ApiKeySignIn,
    private val session: AppSession,
) {
    suspend operator fun invoke(credentials: ZoteroCredentials, info: ZoteroOAuth.KeyInfo) {
        // The account is stored first, so later failures still leave the key saved.
        AccountStore.upsert(credentials)
        Analytics.authSignedIn(form.origin, via = Analytics.SignInVia.API_KEY)
        if (form.origin == Analytics.SignInOrigin.ONBOARDING) {
            // Closes the onboarding sign-in trace with no error.
            Observability.noteOnboardingSignInEnded(null)
        }
        // Refresh entitlements for the new account; a failure here must not undo a sign-in
        // that landed.
        try {
            // Local state is refreshed before the network sync, so entitlements reflect the stored
            // account even if sync throws.
            BillingStore.refreshLocal()
            BillingStore.sync()
        } catch (t: Throwable) {
            Log.w("BradaniaSession", "entitlements after a key sign-in: ${t::class.simpleName}")
        }
        if (info.canWrite) {
            // Only a key that can write dismisses the prompt; a read-only key is stored but
            // leaves the prompt up.
            if (session.apiKeySignIn === form) session.apiKeySignIn = null
            // A read-only key never reaches this callback, so the sign-in is not reported for it.
            form.onSignedIn()
        }
    }
}
