package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.desktop.auth.browse
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.observability.CrashReporting
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.ui.AppPrefs
import com.bradania.mendeley.ui.SupportLinks

/**
 * The version of the Terms the user has accepted. It is opaque and compared for
 * equality only, so when the published version changes a previously-accepting
 * user is routed to a re-consent screen (see [gate]). The value is never parsed
 * as a date.
 */
object LegalTerms {

    /** The published licence version currently in force. */
    const val CURRENT_VERSION = "2026-09-17"

    /** True when [acceptedVersion] is the published [current] version. */
    fun isCurrent(acceptedVersion: String?, current: String = CURRENT_VERSION): Boolean =
        acceptedVersion == current

    /**
     * The three possible launch outcomes, one per screen the app can start on.
     */
    enum class Gate { WELCOME, RECONSENT, OPEN }

    /**
     * The launch gate, in precedence order:
     * first-time users see the Welcome screen; a returning user whose
     * accepted version is no longer [current] is routed to a re-consent screen
     * before anything proceeds; otherwise the app opens.
     */
    fun gate(
        welcomeDone: Boolean,
        acceptedVersion: String?,
        current: String = CURRENT_VERSION,
    ): Gate = when {
        // Welcome takes precedence, so a first-time user is never sent to re-consent even when
        // acceptedVersion is null or stale.
        !welcomeDone -> Gate.WELCOME
        // A null acceptedVersion never equals current, so a returning user with no recorded
        // acceptance lands here.
        !isCurrent(acceptedVersion, current) -> Gate.RECONSENT
        else -> Gate.OPEN
    }

    // Language-aware legal URLs, all resolved through SupportLinks.

    val termsUrl: String get() = SupportLinks.termsUrl(Strings.locale)

    /**
     * Each URL is a getter, so it follows the locale in force at the time it is read.
     */
    val privacyUrl: String get() = SupportLinks.privacyUrl(Strings.locale)

    val refundUrl: String get() = SupportLinks.refundUrl(Strings.locale)

    val tokushohoUrl: String get() = SupportLinks.tokushohoUrl(Strings.locale)
}

/**
 * Opens [url] in the default browser through [browse]. Any failure is ignored.
 */
fun openLegalPage(url: String) {
    // Failures such as no available browser are swallowed, so a link click never throws into the
    // UI.
    runCatching { browse(url) }
}

/**
 * Control characters are used as marks so they cannot appear in translated prose and be mistaken
 * for a link position.
 */
private const val TERMS_MARK = '\u0001'

private const val PRIVACY_MARK = '\u0002'

private val linkStyles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))

/**
 * Builds the localized consent sentence from `consent.agree`, with the terms and
 * privacy names as clickable links that call [open] with the matching URL.
 * A resource (not hardcoded) because the word order differs by language.
 */
fun consentSentence(open: (String) -> Unit = { openLegalPage(it) }): AnnotatedString {
    val terms = Strings.get("consent.link.terms")
    val privacy = Strings.get("consent.link.privacy")
    // `consent.agree` carries the two placeholder marks (replacing the terms and
    // privacy names) so each can be styled as a clickable link wherever the
    // language places it.
    val template = Strings.get("consent.agree", TERMS_MARK.toString(), PRIVACY_MARK.toString())
    return buildAnnotatedString {
        var rest = template
        while (rest.isNotEmpty()) {
            val i = rest.indexOfFirst { it == TERMS_MARK || it == PRIVACY_MARK }
            // Text after the last mark, or a template with no marks, is appended verbatim. An
            // empty template never enters the loop and yields an empty string.
            if (i < 0) { append(rest); break }
            append(rest.substring(0, i))
            val isTerms = rest[i] == TERMS_MARK
            val linkText = if (isTerms) terms else privacy
            // The tag tells the two link annotations apart. The URL is read when clicked, not when
            // the sentence is built.
            withLink(LinkAnnotation.Clickable(if (isTerms) "terms" else "privacy", linkStyles) {
                open(if (isTerms) LegalTerms.termsUrl else LegalTerms.privacyUrl)
            }) { append(linkText) }
            // Each mark is exactly one character, so skipping i + 1 drops only the mark itself.
            rest = rest.substring(i + 1)
        }
    }
}

/**
 * Consent row: a checkbox + the localized consent sentence with the terms and
 * privacy names as clickable links.
 *
 * @param onPlaced if non-null, receives the checkbox's bounds **in window
 *   coordinates** whenever it is positioned (via `onGloballyPositioned` +
 *   `boundsInWindow`). Omit for no callback.
 */
@Composable
fun TermsConsentRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onPlaced: ((Rect) -> Unit)? = null,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The positioning callback is attached only when a listener is given, so rows without one
        // do no per-layout work.
        val target = if (onPlaced != null) {
            Modifier.onGloballyPositioned { onPlaced(it.boundsInWindow()) }
        } else Modifier
        Checkbox(checked, onCheckedChange, modifier = target)
        // Colors the link ranges with the theme's primary color, since Material3
        // exposes no dedicated link color in MaterialTheme.colorScheme.
        val primary = MaterialTheme.colorScheme.primary
        val sentence = consentSentence()
        val colored = remember(sentence, primary) {
            buildAnnotatedString {
                append(sentence)
                // Uses the range each LinkAnnotation already carries, so the coloring
                // always matches the linked words.
                for (link in sentence.getLinkAnnotations(0, sentence.length)) addStyle(SpanStyle(color = primary), link.start, link.end)
            }
        }
        // Weight gives the sentence the width left beside the checkbox, so it wraps instead of
        // pushing the checkbox out.
        Text(colored, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Row of links to the terms and privacy pages, opened with [openLegalPage].
 */
@Composable
fun LegalLinksRow(modifier: Modifier = Modifier) {
    // FlowRow wraps onto several lines on a narrow window instead of clipping.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        TextButton(onClick = { openLegalPage(LegalTerms.termsUrl) }) { Text(Strings.get("consent.link.terms")) }
        TextButton(onClick = { openLegalPage(LegalTerms.privacyUrl) }) { Text(Strings.get("consent.link.privacy")) }
    }
}

/**
 * Blocking "please accept the updated terms" dialog.
 *
 * Back press and outside clicks are disabled and the dismiss request does
 * nothing. Two outcomes:
 *  - **"I agree"** → [acceptCurrentTerms] + [onAccepted]. Disabled as long as the
 *    consent checkbox is not checked.
 *  - **"Quit"** → [onQuit]. `null` hides that button.
 */
@Composable
fun TermsConsentDialog(onAccepted: () -> Unit = {}, onQuit: (() -> Unit)?) {
    // Whether the consent checkbox is checked; gates the "I agree" button.
    var termsAgreed by remember { mutableStateOf(false) }
    Dialog(
        // Empty dismiss request: the dialog can't be dismissed.
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 520.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(Strings.get("consent.update.title"), style = MaterialTheme.typography.titleLarge)
                Text(Strings.get("consent.update.body"), style = MaterialTheme.typography.bodyMedium)
                // Explicit but simple consent: a checkbox.
                TermsConsentRow(
                    checked = termsAgreed, onCheckedChange = { termsAgreed = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Pushes the buttons to the end of the row.
                    Spacer(Modifier.weight(1f))
                    if (onQuit != null) TextButton(onQuit) { Text(Strings.get("consent.update.quit")) }
                    Button(
                        // Persists the acceptance, then hands over to onAccepted.
                        // Enabled only once the consent checkbox is checked.
                        onClick = { acceptCurrentTerms(); onAccepted() },
                        enabled = termsAgreed,
                        modifier = Modifier.padding(start = 8.dp),
                    ) { Text(Strings.get("consent.update.accept")) }
                }
            }
        }
    }
}

/**
 * Persists agreement to the **current** terms in [AppPrefs].
 *
 * If the welcome flow was already done and the previously accepted terms were
 * not current, observability is started and crash-report sharing is applied.
 */
fun acceptCurrentTerms() {
    // Read before the stored version is overwritten, so it reflects the terms accepted earlier
    // rather than the ones being accepted now.
    val pending = AppPrefs.welcomeDone && !LegalTerms.isCurrent(AppPrefs.acceptedTermsVersion)
    AppPrefs.updateAcceptedTermsVersion("2026-09-17")
    // A fresh install, where the welcome flow is not done yet, skips this step. Otherwise it runs
    // only when re-accepting after the terms moved on.
    if (pending) {
        Observability.start(DesktopPlatform.context)
        CrashReporting.applySharing()
    }
}
