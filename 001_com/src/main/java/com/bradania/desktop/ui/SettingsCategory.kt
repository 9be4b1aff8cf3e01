/*
 * Defines the fixed set of settings pages, each pairing a sidebar label key and an icon with a
 * page-title key, and shown() narrows that set for the sidebar. The enum holds only key strings
 * and icon vectors and keeps no mutable state, so the only decision made at run time is whether
 * the AI page is included.
 */
package com.bradania.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Troubleshoot
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Settings categories that have a dedicated page. Each carries its sidebar label
 * key and a Material icon.
 */
enum class SettingsCategory(
    val titleKey:
        String,
    val icon: ImageVector,
    /** The i18n key for this page's title. Defaults to [titleKey]. */
    val pageTitleKey: String = titleKey,
) {
    /**
     * Declaration order matters: entries, and therefore shown(), return the categories in this
     * order, so moving a constant here moves its place in the returned list.
     */
    GENERAL("settings.section.general", Icons.Outlined.Tune),
    READER("settings.section.reader", Icons.AutoMirrored.Outlined.MenuBook),
    TRANSLATION("settings.section.translation", Icons.Outlined.Translate),
    AI("settings.section.ai", Icons.Outlined.AutoAwesome),
    // Keyboard-shortcuts page.
    SHORTCUTS("keys.settings.title", Icons.Outlined.Keyboard),
    SYNC("settings.section.sync", Icons.Outlined.Sync),
    DATA("settings.section.data", Icons.Outlined.Storage),
    PURCHASE("settings.purchase", Icons.Outlined.ShoppingCart),
    ACCOUNTS("settings.section.accounts", Icons.Outlined.AccountCircle),
    GUIDE("settings.section.guide", Icons.Outlined.AutoStories),
    FAQ("settings.section.faq", Icons.AutoMirrored.Outlined.HelpOutline),
    TROUBLESHOOTING("settings.section.troubleshooting", Icons.Outlined.Troubleshoot),
    PRODUCTS("settings.category.products", Icons.Outlined.Apps),
    /**
     * MOBILE is the only entry that overrides pageTitleKey, so its page title uses "mobile.row"
     * while its sidebar label uses "settings.section.mobile".
     */
    MOBILE("settings.section.mobile", Icons.Outlined.Smartphone, pageTitleKey = "mobile.row"),
    ABOUT("settings.about", Icons.Outlined.Info);

    companion object {
        /** The sidebar categories shown: all of them, with the AI tab only when
         *  [aiOffered] is set. */
        fun shown(aiOffered: Boolean): List<SettingsCategory> {
            // The predicate keeps every entry other than AI, and keeps AI only when aiOffered is
            // true; with false, 14 of the 15 categories come back in declaration order, and each
            // call builds a new list.
            return entries.filter { it != AI || aiOffered }
        }
    }
}
