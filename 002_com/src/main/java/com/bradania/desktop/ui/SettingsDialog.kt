/*
 * Shows the settings as a fixed-size modal with a scrolling category list on the left and the
 * chosen category's page on the right. The chosen category is local state: it starts at
 * `initialCategory` when that category is listed and at GENERAL otherwise, and it changes from a
 * row click or from the Translation page's request to open AI. `CategoryPage` sends each category
 * to its section composables, most of which read an `AppPrefs` value and pass the matching update
 * function as the change handler. The Accounts page acts through the `AppSession` and calls
 * `onAuthChanged` after it switches accounts, signs out, or finishes a sign-in.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.desktop.diagnostics.Troubleshooting
import com.bradania.desktop.i18n.AppLanguage
import com.bradania.desktop.handoff.StudentHandoffDataRows
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingTypeface
import com.bradania.desktop.session.AppSession
import com.bradania.desktop.watch.WatchFolder
import com.bradania.desktop.ui.help.DesktopGuide
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.OwnKeySettings
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.help.Guide
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore

/**
 * SETTINGS: a modal dialog with the category list on the left and the chosen category's page on the
 * right, opening on [initialCategory]. [onAuthChanged] runs after an account was signed in, switched
 * or signed out from the Accounts page, so the caller can reload what it shows.
 */
@Composable
fun SettingsDialog(
    session: AppSession,
    onDismiss: () -> Unit,
    onAuthChanged: () -> Unit,
    initialCategory: SettingsCategory = SettingsCategory.GENERAL,
) {
    // AI is listed only where it is offered; Accounts only in editions with a library account.
    val ownKey: OwnKeySettings? = OwnKey.live
    // The list is rebuilt on every composition from `OwnKey.live`. A null `OwnKeySettings` counts
    // the same as not offered.
    val categories = SettingsCategory.shown(aiOffered = ownKey?.isOffered == true)
    // The state is keyed on `initialCategory`, so a new initial category resets the choice, while
    // the user's own pick survives ordinary recompositions.
    var category by remember(initialCategory) {
        // For example, opening on AI when AI is not offered starts the dialog on GENERAL.
        mutableStateOf(if (initialCategory in categories) initialCategory else SettingsCategory.GENERAL)
    }
    val troubleshooting = Troubleshooting.shared

    // Turning off the platform default width lets the Surface below set its own 880 by 620 dp
    // size.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.size(width = 880.dp, height = 620.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
        ) {
            Row(Modifier.fillMaxSize()) {
                // The category list.
                Column(Modifier.width(220.dp).fillMaxHeight().padding(vertical = 12.dp)) {
                    Text(
                        Strings.get("settings.title"),
                        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The weight gives the list whatever height the title leaves free, and the
                    // list scrolls once there are more categories than fit.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        for (c in categories) {
                            // Clicking a row sets `category`, and the title and page on the right
                            // then recompose for it.
                            CategoryRow(c, selected = c == category) { category = c }
                        }
                    }
                }
                VerticalDivider()
                // The page of the chosen category.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 24.dp, end = 8.dp, top = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The page title uses `pageTitleKey`, a different key from the `titleKey`
                        // the list row uses.
                        Text(Strings.get(category.pageTitleKey), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        // The close button calls the same `onDismiss` that a dismiss request from
                        // outside uses.
                        IconButton(onClick = onDismiss) { Icon(Icons.Outlined.Close, Strings.get("settings.close")) }
                    }
                    // This call site does not change with the category, so one remembered scroll
                    // state serves every page.
                    Column(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // `onOpenAI` lets a page switch the dialog to the AI category itself.
                        CategoryPage(category, session, troubleshooting, onAuthChanged, onOpenAI = { category = SettingsCategory.AI })
                    }
                }
            }
        }
    }
}

/** One row of the category list: its icon and title, highlighted while chosen. */
@Composable
private fun CategoryRow(category: SettingsCategory, selected: Boolean, onClick: () -> Unit) {
    val color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
    Row(
        Modifier.fillMaxWidth().background(color).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description because the title text beside it already names the
        // row.
        Icon(category.icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Text(Strings.get(category.titleKey), style = MaterialTheme.typography.bodyLarge)
    }
}

/** The sections of one category. */
@Composable
private fun CategoryPage(
    category: SettingsCategory,
    session: AppSession,
    troubleshooting: Troubleshooting,
    onAuthChanged: () -> Unit,
    onOpenAI: () -> Unit,
) {
    // Each category maps to its sections, with dividers between the groups that have more than
    // one.
    when (category) {
        SettingsCategory.GENERAL -> {
            LanguageRow()
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            CitationKeySettings()
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            CitationStyleSettings()
        }
        // The page colour and the reading rows run together with no divider; only handwriting is
        // set apart.
        SettingsCategory.READER -> {
            PageColorRow()
            ReaderSettings()
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            HandwritingSettings()
        }
        SettingsCategory.TRANSLATION -> {
            // Translation settings get the callback that switches the dialog to the AI page.
            TranslationSettings(onOpenAISettings = onOpenAI)
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            TranslationRequestsSection()
            TranslationShareConsentSection()
        }
        SettingsCategory.AI -> AISettings()
        // The key map editor saves through `AppPrefs.updateKeyMap`.
        SettingsCategory.SHORTCUTS -> KeyMapEditor(AppPrefs::updateKeyMap)
        SettingsCategory.SYNC -> {
            WebDavSettings()
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            LinkedFilesSettings()
        }
        SettingsCategory.DATA -> {
            DataSettings()
            // The watch-folder section gets the active folder, the stored mode and the mode
            // updater.
            WatchFolderSettings(WatchFolder.active, AppPrefs.watchFolderMode, AppPrefs::updateWatchFolderMode)
            NotesFolderSettings()
            StudentHandoffDataRows()
        }
        SettingsCategory.PURCHASE -> PurchaseSettings()
        SettingsCategory.ACCOUNTS -> AccountsSection(session, onAuthChanged)
        SettingsCategory.TROUBLESHOOTING -> TroubleshootingSettings(troubleshooting)
        // MOBILE shows the translation wake section and nothing else.
        SettingsCategory.MOBILE -> TranslationWakeSection()
        // ABOUT shows only the legal links.
        SettingsCategory.ABOUT -> LegalLinksRow()
        SettingsCategory.GUIDE -> GuidePage()
        SettingsCategory.FAQ -> FaqPage()
    }
}

/** The app's language: picking one stores it and applies it at once, as the script switch does. */
@Composable
private fun LanguageRow() {
    // Each choice pairs a language with its label, and the stored language is the selected one. A
    // pick is stored first and then applied to the strings.
    ChoiceRow(
        Strings.get("settings.language"), Strings.get("settings.language.detail"),
        AppLanguage.entries.map { it to it.label }, AppPrefs.language,
    ) { AppPrefs.updateLanguage(it); Strings.apply(it) }
}

/** How papers read and open: the reading typeface and line spacing, reading mode, sticky notes, file annotations. */
@Composable
private fun ReaderSettings() {
    // The typeface is read once, and each row copies it with one field changed. Changing the line
    // spacing keeps the current family, and the other way round.
    val typeface = AppPrefs.readingTypeface
    ChoiceRow(
        Strings.get("reading.typeface"), null,
        ReadingTypeface.Family.entries.map { it to Strings.get(it.labelKey) }, typeface.family,
    ) { AppPrefs.updateReadingTypeface(typeface.copy(family = it)) }
    ChoiceRow(
        Strings.get("reading.lineSpacing"), null,
        ReadingTypeface.LineSpacing.entries.map { it to Strings.get(it.labelKey) }, typeface.lineSpacing,
    ) { AppPrefs.updateReadingTypeface(typeface.copy(lineSpacing = it)) }
    // The three toggles each pass the stored value with its update function as the change handler.
    ToggleRow(
        Strings.get("settings.reader.defaultOpenReading"), Strings.get("settings.reader.defaultOpenReading.detail"),
        AppPrefs.defaultOpenReading, AppPrefs::updateDefaultOpenReading,
    )
    ToggleRow(
        Strings.get("settings.reader.stickyPanelMultiOpen"), Strings.get("settings.reader.stickyPanelMultiOpen.detail"),
        AppPrefs.stickyPanelMultiOpen, AppPrefs::updateStickyPanelMultiOpen,
    )
    ToggleRow(
        Strings.get("settings.reader.showsFileAnnotations"), Strings.get("settings.reader.showsFileAnnotations.detail"),
        AppPrefs.showsFileAnnotations, AppPrefs::updateShowsFileAnnotations,
    )
}

/** The guide's contents: each section's pages, each opening in the browser. */
@Composable
private fun GuidePage() {
    // The offering flags come from the same `OwnKey.live` test as the category list and from the
    // edition's library-account flag, so the guide's sections are chosen from these two flags.
    val offered = Guide.Offered(ownKey = OwnKey.live?.isOffered == true, libraryAccount = BradaniaEdition.current.hasLibraryAccount)
    for (section in DesktopGuide.sections(offered)) {
        SectionTitle(Strings.get(section.titleKey))
        for (slug in section.slugs) {
            // Each page's label key is built from its slug as `guide.page.<slug>`, and a click
            // opens that slug.
            TextButton(onClick = { DesktopGuide.open(slug) }) { Text(Strings.get("guide.page.$slug")) }
        }
    }
}

/** The questions of the guide's FAQ page, numbered; each opens its answer there. */
@Composable
private fun FaqPage() {
    // An absent FAQ entry in the contract gives an empty list and no rows. Each click records the
    // anchor in analytics before opening it, and the numbering is one-based, so the first anchor
    // shows as 1.
    Guide.CONTRACT["faq"].orEmpty().forEachIndexed { index, anchor ->
        TextButton(onClick = { Analytics.faqOpened(anchor); DesktopGuide.open("faq", anchor) }) {
            Text("${index + 1}. ${Strings.get("faq.$anchor")}")
        }
    }
}

/** The Zotero accounts: each with a switch and a sign-out, then the two ways to sign in another. */
@Composable
private fun AccountsSection(session: AppSession, onAuthChanged: () -> Unit) {
    // Rows follow the order of `AccountStore.accounts`.
    for (account in AccountStore.accounts) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            RowText(account.displayName, null, Modifier.weight(1f))
            // Only accounts other than the active one get a switch button.
            if (account.id != AccountStore.activeId) {
                // `onAuthChanged` runs only when `switchTo` returns true.
                TextButton(onClick = { if (session.switchTo(account.id)) onAuthChanged() }) {
                    Text(Strings.get("settings.accounts.switch"))
                }
            }
            // Sign-out keeps the account's data and calls `onAuthChanged` every time, including
            // for the active account.
            TextButton(onClick = { session.signOut(account.id, deleteData = false); onAuthChanged() }) {
                Text(Strings.get("settings.accounts.signOut"))
            }
        }
    }
    Spacer(Modifier.size(8.dp))
    // While a sign-in is in progress, only the waiting text and its cancel button show, and both
    // sign-in buttons are hidden.
    if (session.signingIn) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Strings.get("welcome.signin.waiting"), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = session::cancelSignIn) { Text(Strings.get("action.cancel")) }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // `onAuthChanged` is handed over as the `onSignedIn` callback, so it runs after the
            // sign-in completes, not on the click.
            Button(onClick = { session.signIn(Analytics.SignInOrigin.ACCOUNT, onSignedIn = onAuthChanged) }) {
                Text(Strings.get("welcome.signin"))
            }
            // The API-key sign-in receives the same callback, passed by position.
            TextButton(onClick = { session.openApiKeySignIn(Analytics.SignInOrigin.ACCOUNT, onAuthChanged) }) {
                Text(Strings.get("settings.accounts.apiKey"))
            }
        }
    }
}
