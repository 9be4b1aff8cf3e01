/*
 * Pairs each settings page with a title key, an icon and a page heading key that falls back to the
 * title key. Declaration order is the order shown, and the companion filter can only remove AI.
 */
package com.bradania.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AccountCircle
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

/** The settings window's categories, in order; each has its own page. */
enum class SettingsCategory(
    val titleKey: String,
    val icon: ImageVector,
    // The page's heading; the row's own title unless given.
    val pageTitleKey: String = titleKey,
) {
    GENERAL("settings.section.general", Icons.Outlined.Tune),
    READER("settings.section.reader", Icons.AutoMirrored.Outlined.MenuBook),
    TRANSLATION("settings.section.translation", Icons.Outlined.Translate),
    AI("settings.section.ai", Icons.Outlined.AutoAwesome),
    /**
     * Unlike its neighbours, this title key sits under keys rather than settings.section.
     */
    SHORTCUTS("keys.settings.title", Icons.Outlined.Keyboard),
    SYNC("settings.section.sync", Icons.Outlined.Sync),
    DATA("settings.section.data", Icons.Outlined.Storage),
    /**
     * Like ABOUT, its key has no section segment.
     */
    PURCHASE("settings.purchase", Icons.Outlined.ShoppingCart),
    ACCOUNTS("settings.section.accounts", Icons.Outlined.AccountCircle),
    GUIDE("settings.section.guide", Icons.Outlined.AutoStories),
    FAQ("settings.section.faq", Icons.AutoMirrored.Outlined.HelpOutline),
    TROUBLESHOOTING("settings.section.troubleshooting", Icons.Outlined.Troubleshoot),
    /**
     * The only entry with its own page heading: the row reads settings.section.mobile and the page
     * heading reads mobile.row.
     */
    MOBILE("settings.section.mobile", Icons.Outlined.Smartphone, "mobile.row"),
    ABOUT("settings.about", Icons.Outlined.Info),
    ;

    /**
     * With aiOffered false, shown returns thirteen of the fourteen entries, all but AI. With true,
     * it returns all fourteen.
     */
    companion object {
        // The categories the window shows: AI is left out unless [aiOffered].
        fun shown(aiOffered: Boolean): List<SettingsCategory> =
            entries.filter { it != AI || aiOffered }
    }
}
