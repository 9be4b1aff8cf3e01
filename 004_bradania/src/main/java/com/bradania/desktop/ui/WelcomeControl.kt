/*
 * Lists three welcome controls: `CONSENT`, `SIGN_IN` and `SAMPLE`.
 */
package com.bradania.desktop.ui

enum class WelcomeControl {
    CONSENT,
    SIGN_IN,
    SAMPLE,
}
