/*
 * Declares three welcome controls as plain constants with no behaviour of their own.
 */
package com.bradania.desktop.ui

enum class WelcomeControl { CONSENT, SIGN_IN, WITHOUT_ACCOUNT }
