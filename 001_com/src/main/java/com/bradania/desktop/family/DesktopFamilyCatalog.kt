package com.bradania.desktop.family

import com.bradania.desktop.auth.browse
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.family.FamilyCatalog
import com.bradania.mendeley.family.FamilyCatalogStore
import com.bradania.mendeley.help.Guide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Desktop adapter of the shared `:family` catalog, wired to this platform's preferences. */
object DesktopFamilyCatalog {
    /**
     * A failure to open the "family" preferences gives the store null instead of throwing.
     */
    val store: FamilyCatalogStore = FamilyCatalogStore(
        { runCatching { DesktopPlatform.context.getSharedPreferences("family", 0) }.getOrNull() },
        FamilyCatalog.Platform.DESKTOP,
    )

    /**
     * Empty when no folder is known or reading its editions throws, so callers never see an
     * exception.
     */
    fun installed(folder: DesktopFamilyFolder? = DesktopFamilyFolder.current): Set<String> =
        runCatching { folder?.installedEditions() ?: emptySet() }.getOrDefault(emptySet())

    /**
     * The product's page URL: its desktop URL when set, otherwise its desktop path under the
     * site's language prefix, or null when it has neither.
     */
    fun pageUrl(product: FamilyCatalog.Product, siteLang: String?): String? {
        // An explicit desktop URL wins over the path even when both are set.
        product.desktopUrl?.let { return it }
        // The path is joined as-is after the language prefix, so it must carry its own leading
        // slash.
        product.desktopPath?.let { return "https://homepage.example" + Guide.langPath(siteLang) + it }
        return null
    }

    /** Opens the product's page in the browser; does nothing when it has none. */
    fun openPage(product: FamilyCatalog.Product) {
        // Products with no page return here before any coroutine is launched.
        val url = pageUrl(product, Guide.siteLang(Strings.locale)) ?: return
        // Opening the browser runs on the IO dispatcher, and any failure is dropped.
        GlobalScope.launch(Dispatchers.IO) {
            runCatching { browse(url) }
        }
    }

    /**
     * The text shown for one field of a product, resolved through the current locale's
     * language keys with the bundled `family.product.*` strings as the lookup.
     */
    fun text(product: FamilyCatalog.Product, field: FamilyCatalog.TextField): String =
        product.text(field, FamilyCatalog.languageKeys(Strings.locale), ::bundledText)

    /**
     * The bundled `family.product.*` value for one product and field, or null when the key
     * is absent.
     */
    private fun bundledText(id: String, field: FamilyCatalog.TextField): String? {
        // For example, id "x" gives a key of the form family.product.x. followed by the field's
        // wire name.
        val key = "family.product.$id.${field.wire}"
        return if (Strings.has(key)) Strings.get(key) else null
    }

}
