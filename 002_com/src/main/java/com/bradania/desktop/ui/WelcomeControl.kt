/*
 * Lists four welcome controls: consent, sign-in, sample and own PDF.
 */
package com.bradania.desktop.ui

enum class WelcomeControl { CONSENT, SIGN_IN, SAMPLE, OWN_PDF }
