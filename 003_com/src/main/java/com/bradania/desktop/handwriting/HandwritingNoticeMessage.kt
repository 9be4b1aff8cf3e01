/*
 * Turns each HandwritingNotice case into localized text through Strings.get, joining the missing
 * language names with ", " so [a, b] becomes "a, b".
 */
package com.bradania.desktop.handwriting

import com.bradania.desktop.i18n.Strings

/** The line shown to the user for [notice]; missing languages are listed by name. */
fun message(notice: HandwritingNotice): String = when (notice) {
    is HandwritingNotice.NoRecognizer ->
        Strings.get("handwriting.notice.noRecognizer", notice.missing.joinToString(", "))
    is HandwritingNotice.MissingLanguages ->
        Strings.get("handwriting.notice.missingLanguages", notice.missing.joinToString(", "))
    // The when has no else branch, so a new HandwritingNotice case must get a branch here before
    // this compiles.
    HandwritingNotice.NoPlatform -> Strings.get("handwriting.notice.noPlatform")
    is HandwritingNotice.Failed -> Strings.get("handwriting.notice.failed", notice.detail)
}
