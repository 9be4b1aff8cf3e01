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
import com.bradania.zotero.edition.BradaniaEdition

/**
 * The settings categories, in rail order.
 *
 * Each category carries its own drawing metadata so the rail and each page's heading stay in one
 * place: adding or reordering a category is a single [entries] edit.
 */
enum class SettingsCategory(
    val titleKey: String,
    val icon: ImageVector,
    /** The page heading's string key; defaults to [titleKey] so most categories define it once. */
    val pageTitleKey: String = titleKey,
) {
    GENERAL("settings.section.general", Icons.Outlined.Tune),
    READER("settings.section.reader", Icons.AutoMirrored.Outlined.MenuBook),
    TRANSLATION("settings.section.translation", Icons.Outlined.Translate),
    AI("settings.section.ai", Icons.Outlined.AutoAwesome),
    /**
     * Unlike its siblings, this title reuses the shortcuts page's own key rather than a
     * settings.section key.
     */
    SHORTCUTS("keys.settings.title", Icons.Outlined.Keyboard),
    SYNC("settings.section.sync", Icons.Outlined.Sync),
    DATA("settings.section.data", Icons.Outlined.Storage),
    /**
     * Purchase and About use keys outside settings.section, so renaming that key family must leave
     * them alone.
     */
    PURCHASE("settings.purchase", Icons.Outlined.ShoppingCart),
    /** The library sign-in block; only offered when the edition has a library account. */
    ACCOUNTS("settings.section.accounts", Icons.Outlined.AccountCircle),
    GUIDE("settings.section.guide", Icons.Outlined.AutoStories),
    FAQ("settings.section.faq", Icons.AutoMirrored.Outlined.HelpOutline),
    TROUBLESHOOTING("settings.section.troubleshooting", Icons.Outlined.Troubleshoot),
    /** The phone app's connection page; its heading uses its own key. */
    MOBILE("settings.section.mobile", Icons.Outlined.Smartphone, pageTitleKey = "mobile.row"),
    ABOUT("settings.about", Icons.Outlined.Info);

    /**
     * With both flags false the result has twelve entries; with both true, all fourteen.
     */
    companion object {
        /**
         * The rail entries actually offered, with the optional blocks the caller didn't supply
         * dropped so the rail and the page can never desynchronize.
         *
         * @param aiOffered false when the build has no AI backend.
         * @param libraryAccount whether the library sign-in block is offered. Defaults to the
         *   edition's own rule.
         */
        fun shown(aiOffered: Boolean, libraryAccount: Boolean = BradaniaEdition.current.hasLibraryAccount): List<SettingsCategory> =
            entries.filter {
                // Only AI and ACCOUNTS can drop out; every other category always appears, in
                // declaration order, so the rail order is the enum order.
                !(it == AI && !aiOffered) &&
                    !(it == ACCOUNTS && !libraryAccount)
            }
    }
}
