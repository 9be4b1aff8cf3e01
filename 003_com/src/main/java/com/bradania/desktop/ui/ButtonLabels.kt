/*
 * Composables that each draw one localized Text by key, so the dialogs share button wording. Each
 * label reads Strings.get when it is composed.
 */
package com.bradania.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bradania.desktop.i18n.Strings

// Button labels of the purchase, update and batch dialogs.

@Composable internal fun CancelLabel() = Text(Strings.get("action.cancel"))
/**
 * This Cancel is for a purchase that is still waiting, and it is kept apart from the generic
 * action.cancel above.
 */
@Composable internal fun CancelWaitingLabel() = Text(Strings.get("purchase.buy.waiting.cancel"))
@Composable internal fun StartTrialLabel() = Text(Strings.get("purchase.trial.start"))
@Composable internal fun BuyTrialLabel() = Text(Strings.get("purchase.buy.instead"))
@Composable internal fun BuyLabel() = Text(Strings.get("purchase.buy"))
@Composable internal fun RestoreLabel() = Text(Strings.get("purchase.restore"))
@Composable internal fun EmailSignInLinkLabel() = Text(Strings.get("purchase.email.signIn"))
@Composable internal fun CancelSignInLabel() = Text(Strings.get("purchase.email.cancel"))

/**
 * Labels for the update prompt.
 */
@Composable internal fun QuitLabel() = Text(Strings.get("update.quit"))
@Composable internal fun LaterLabel() = Text(Strings.get("update.later"))
@Composable internal fun WebsiteLabel() = Text(Strings.get("update.website"))
/**
 * This label reads the same update.website key as WebsiteLabel, so both always show the same text.
 */
@Composable internal fun WebsiteTextLabel() = Text(Strings.get("update.website"))
@Composable internal fun SelfUpdateLabel() = Text(Strings.get("update.now"))
@Composable internal fun ManualUpdateLabel() = Text(Strings.get("update.manual"))

/**
 * Labels for the batch export results.
 */
@Composable internal fun RevealLabel() = Text(Strings.get("export.batch.reveal"))
@Composable internal fun ClearLabel() = Text(Strings.get("export.batch.clear"))
@Composable internal fun OpenComparisonLabel() = Text(Strings.get("export.batch.openComparison"))
@Composable internal fun OpenTablesLabel() = Text(Strings.get("export.batch.openTables"))
