package com.bradania.mendeley.family

import com.bradania.family.FamilyEdition
import com.bradania.family.FamilyProducts
import java.util.Locale
import org.json.JSONObject

/**
 * Catalog of the family's products: a compiled-in baseline that a remote JSON file
 * (format version [FORMAT_VERSION]) may override per product and per platform.
 */
object FamilyCatalog {
    data class Product(
        val id: String,
        val androidPackage: String?,
        val androidLive: Boolean,
        val desktopLive: Boolean,
        val androidUrl: String? = null,
        val desktopUrl: String? = null,
        val sitePath: String? = null,        // compiled in only; the remote file never overrides it
        val desktopPath: String? = null,     // compiled in only; the remote file never overrides it
        val notices: List<FamilyCatalog.NoticeRule> = emptyList(),
        val remoteText: Map<FamilyCatalog.TextField, Map<String, String>> = emptyMap(),
        val bundledFields: Set<FamilyCatalog.TextField> = TextField.entries.toSet(),
    ) {
        fun isLive(platform: FamilyCatalog.Platform): Boolean = when (platform) {
            FamilyCatalog.Platform.ANDROID -> androidLive
            FamilyCatalog.Platform.DESKTOP -> desktopLive
        }

        /**
         * Remote text in the first matching language wins, then the bundled text for fields
         * listed in [bundledFields], then the remote English text, else an empty string.
         */
        fun text(
            field: TextField,
            languages: List<String>,
            bundled: (String, TextField) -> String?,
        ): String {
            val byLanguage = remoteText[field].orEmpty()
            // Blank remote strings are skipped so an empty translation falls through to the next
            // language instead of showing nothing.
            languages.firstNotNullOfOrNull { language -> byLanguage[language]?.takeIf { it.isNotBlank() } }?.let { return it }
            // Bundled text is consulted only for fields the product declares; remote-only products
            // declare none, so they go straight to remote English.
            if (field in bundledFields) bundled(id, field)?.takeIf { it.isNotBlank() }?.let { return it }
            return byLanguage["en"].orEmpty()
        }
    }

    data class NoticeRule(val event: String, val count: Int) {
        constructor(event: FamilyNotices.Event, count: Int) : this(event.wire, count)
    }

    val bundled: List<Product> = listOf(
        Product("latex", FamilyEdition.LATEX.androidPackage, androidLive = false, desktopLive = false,
            notices = listOf(NoticeRule(FamilyNotices.Event.CITE_COPY, 3)),
            bundledFields = setOf(TextField.NAME, TextField.PRICE, TextField.REASON)),
        Product("check", FamilyEdition.CHECK.androidPackage, androidLive = false, desktopLive = false,
            notices = listOf(
                NoticeRule(FamilyNotices.Event.CITE_EXPORT, 2),
                NoticeRule(FamilyNotices.Event.LATEX_SEND, 3),
                NoticeRule(FamilyNotices.Event.CITE_COPY, 6)),
        ),
        Product("zotero", "com.bradania.zotero", androidLive = true, desktopLive = true,
            sitePath = "/zotero/",
            desktopPath = "/desktop/get/?edition=zotero"),
        Product("mendeley", "com.bradania.mendeley", androidLive = true, desktopLive = true,
            sitePath = "/mendeley/",
            desktopPath = "/desktop/get/?edition=mendeley"
        ),
        Product("read", "com.bradania.read", androidLive = true, desktopLive = true,
        sitePath = "/read/",
        desktopPath = "/desktop/get/?edition=read"),
    )

    data class Remote(val version: Int, val products: List<Entry>)

    /** One product as described by the remote file; absent fields keep the compiled-in values. */
    data class Entry(
        val id: String,
        val hidden: Boolean = false,
        val notice: NoticeRule? = null,
        val notices: List<NoticeRule>? = null,
        val text: Map<TextField, Map<String, String>> = emptyMap(),
        val android: PlatformEntry? = null,
        val desktop: PlatformEntry? = null,
    )

    /** Per-platform override; a null key falls back to the compiled-in value. */
    data class PlatformEntry(val live: Boolean?, val packageName: String?, val url: String?)

    enum class Platform { ANDROID, DESKTOP }

    enum class TextField(val wire: String) { NAME("name"), LINE("line"), ADDS("adds"), PRICE("price"), REASON("reason") }

    /** The remote catalogue; its host is overridable via the `bradania.catalog.base` system property. */
    val REMOTE_URL = (System.getProperty("bradania.catalog.base") ?: "https://catalog.example").trimEnd('/') + "/family/v1.json"
    val REFRESH_INTERVAL_MILLIS: Long = FamilyProducts.REFRESH_INTERVAL.toMillis()
    const val FORMAT_VERSION = 1

    /** Parses the remote file; returns null for missing, malformed or unsupported-version input. */
    fun decode(text: String?): Remote? {
        // Both a null text and unparsable JSON yield null here; the inner return leaves decode
        // directly.
        val root = runCatching { JSONObject(text ?: return null) }.getOrNull() ?: return null
        // Versions newer than FORMAT_VERSION are rejected whole rather than partly read, as are
        // missing or non-numeric versions (default -1).
        val version = root.optInt("version", -1).takeIf { it in 1..FORMAT_VERSION } ?: return null
        val entries = root.optJSONArray("products") ?: return null
        val products = (0 until entries.length()).mapNotNull { index ->
            val o = entries.optJSONObject(index) ?: return@mapNotNull null
            // Entries without a usable id are dropped, since they could match no product and name
            // none.
            val id = o.optString("id").trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            Entry(
                id = id,
                hidden = o.optBoolean("hidden", false),
                notice = o.optJSONObject("notice")?.let { decodeRule(it) },
                notices = o.optJSONArray("notices")?.let { na ->
                    (0 until na.length()).mapNotNull { n -> na.optJSONObject(n)?.let { decodeRule(it) } }
                },
                text = decodeText(o.optJSONObject("text")),
                android = decodePlatform(o.optJSONObject("android")),
                desktop = decodePlatform(o.optJSONObject("desktop"))
            )
        }
        return Remote(version, products)
    }

    private fun decodeRule(n: JSONObject): NoticeRule? {
        // optString returns an empty string for a missing key, so this drops rules without an
        // event.
        val event = n.optString("event").takeIf { it.isNotEmpty() } ?: return null
        // A missing count reads as 0, which the rules getter later drops.
        return NoticeRule(event, n.optInt("count", 0))
    }

    /** Keeps only non-blank translations; fields without any are dropped. */
    private fun decodeText(o: JSONObject?): Map<TextField, Map<String, String>> {
        o ?: return emptyMap()
        return TextField.entries.mapNotNull { field ->
            val table = o.optJSONObject(field.wire) ?: return@mapNotNull null
            val languages = table.keys().asSequence().mapNotNull { language ->
                table.optString(language).takeIf { it.isNotBlank() }?.let { language to it }
            }.toMap()
            languages.takeIf { it.isNotEmpty() }?.let { field to it }
        }.toMap()
    }

    private fun decodePlatform(o: JSONObject?): PlatformEntry? {
        o ?: return null
        return PlatformEntry(
            live = if (o.has("live")) o.optBoolean("live") else null,
            packageName = o.optString("package").trim().takeIf { it.isNotEmpty() },
            // only https links are accepted
            url = o.optString("url").trim().takeIf { it.startsWith("https://") },
        )
    }

    /**
     * The entry's notice rules with a positive count: "notices" takes precedence over the
     * single "notice"; null when the entry specifies neither.
     */
    val Entry.rules: List<NoticeRule>?
        get() = notices?.filter { it.count > 0 }
            ?: notice?.let { if (it.count > 0) listOf(it) else emptyList() }

    /**
     * Bundled products with their remote overrides applied (hidden ones removed), followed by
     * remote-only products that have a name and are live on at least one platform.
     */
    fun merged(bundled: List<Product>, remote: Remote?): List<Product> {
        // Without a remote file the compiled-in list is used unchanged, so a failed fetch never
        // removes products.
        remote ?: return bundled
        val merged = bundled.mapNotNull { product ->
            val entry = remote.products.firstOrNull { it.id == product.id }
                ?: return@mapNotNull product
            if (entry.hidden) return@mapNotNull null
            product.copy(
                androidPackage = entry.android?.packageName ?: product.androidPackage,
                androidLive = entry.android?.live ?: product.androidLive,
                desktopLive = entry.desktop?.live ?: product.desktopLive,
                androidUrl = entry.android?.url ?: product.androidUrl,
                desktopUrl = entry.desktop?.url ?: product.desktopUrl,
                notices = entry.rules ?: product.notices,
                remoteText = product.remoteText + entry.text
            )
        }
        val remoteOnly = remote.products.mapNotNull { entry ->
            if (entry.hidden || bundled.any { it.id == entry.id }) return@mapNotNull null
            // Remote-only products need a name and a reachable live platform.
            entry.text[TextField.NAME]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val android = entry.android
            val desktop = entry.desktop
            // An Android entry counts as live only when it can be reached: live must be true and
            // either a package or a URL given, since a remote-only product has no compiled-in
            // fallback.
            val androidLive = android?.live == true && (android.packageName != null || android.url != null)
            // Desktop has no package, so only a URL makes it reachable; a missing desktopPath
            // cannot stand in here.
            val desktopLive = desktop?.live == true && desktop.url != null
            if (!androidLive && !desktopLive) return@mapNotNull null
            Product(entry.id, android?.packageName, androidLive, desktopLive,
                androidUrl = android?.url, desktopUrl = desktop?.url,
                notices = entry.rules ?: emptyList(), remoteText = entry.text,
                bundledFields = emptySet())
        }
        return merged + remoteOnly
    }

    /** Products other than the current one that are live on the given platform. */
    fun listed(products: List<Product>, currentId: String, platform: Platform): List<Product> =
        products.filter { it.id != currentId && it.isLive(platform) }

    /** Language keys to look up in remote text, most specific first. */
    fun languageKeys(locale: Locale): List<String> {
        val raw = locale.language.lowercase(Locale.ROOT)
        // Maps legacy ISO codes that Locale may still report to the keys used in the remote file,
        // e.g. "iw" becomes "he".
        val language = when (raw) { "in" -> "id"; "iw" -> "he"; "no" -> "nb"; else -> raw }
        val region = locale.country.uppercase(Locale.ROOT)
        val script = locale.script
        val scripted = when (language) {
            "zh" -> when {
                "Hant".equals(script, ignoreCase = true) -> "zh-Hant"
                // Without an explicit script, Taiwan, Hong Kong and Macau default to Traditional
                // Chinese; other regions get Simplified.
                region in setOf("TW", "HK", "MO") -> "zh-Hant"
                else -> "zh-Hans"
            }
            "pt" -> if (region == "PT") "pt-PT" else "pt-BR"
            else -> null
        }
        // Gives e.g. ["zh-Hant", "zh"] for zh_TW and ["fr"] for fr_FR; distinct guards against a
        // duplicate entry.
        return listOfNotNull(scripted, language).distinct()
    }

}
