package com.bradania.mendeley.ui

import java.util.Locale

/**
 * Public support / privacy / terms / refund URLs, plus the locale-aware
 * variants of the legal pages.
 */
object SupportLinks {
	private const val SITE_BASE = "https://www.site.example/legal"
	const val SUPPORT_URL = "$SITE_BASE/support.html"
	const val PRIVACY_URL = "$SITE_BASE/privacy.html"
	const val TERMS_URL = "$SITE_BASE/terms.html"
	const val REFUND_URL = "$SITE_BASE/refund.html"
	// Disclosure page required by Japan's Act on Specified Commercial
	// Transactions (特定商取引法); Japanese locales get the JA version.
	const val TOKUSHOHO_URL = "$SITE_BASE/tokushoho-en.html"

	/**
	 * License file of the bundled translation model, served alongside the
	 * model downloads.
	 */
	const val TRANSLATION_MODEL_LICENSE_URL = "https://downloads.site.example/models/translation/LICENSE"

	/** Contact mailbox shown on the support surfaces. */
	const val CONTACT_EMAIL = "support@site.example"

	/** Page codes that have a localized privacy page. */
	private val PRIVACY_CODES = setOf(
		"ar", "da", "de", "en", "es", "fr", "hi", "id", "it", "ja", "ko",
		"nb", "nl", "pl", "pt-BR", "ru", "sv", "tr", "zh-Hans", "zh-Hant",
	)

	/**
	 * For example, Locale.forLanguageTag("pt-PT") resolves to privacy-pt-BR.html, and "xx"
	 * resolves to PRIVACY_URL.
	 */
	fun privacyUrl(locale: Locale): String = pageCode(locale)?.let { "$SITE_BASE/privacy-$it.html" } ?: PRIVACY_URL

	/**
	 * Terms, refund and tokushoho have only a Japanese variant, so any other code, localized or
	 * not, gets the English page.
	 */
	fun termsUrl(locale: Locale): String = if (pageCode(locale) == "ja") "$SITE_BASE/terms-ja.html" else TERMS_URL

	fun refundUrl(locale: Locale): String = if (pageCode(locale) == "ja") "$SITE_BASE/refund-ja.html" else REFUND_URL

	fun tokushohoUrl(locale: Locale): String = if (pageCode(locale) == "ja") "$SITE_BASE/tokushoho-ja.html" else TOKUSHOHO_URL

	/** BCP-47 language-tag overloads of the Locale-based lookups. */
	fun privacyUrl(language: String): String = privacyUrl(Locale.forLanguageTag(language))

	/**
	 * An ill-formed tag yields an empty-language Locale, which maps to null and so to the base
	 * page.
	 */
	fun termsUrl(language: String): String = termsUrl(Locale.forLanguageTag(language))

	fun refundUrl(language: String): String = refundUrl(Locale.forLanguageTag(language))

	fun tokushohoUrl(language: String): String = tokushohoUrl(Locale.forLanguageTag(language))

	/**
	 * The language-specific legal-page suffix for this locale, or null
	 * when the locale has only the base page to link to. Chinese is split
	 * by script (or by TW/HK/MO region when no script is given).
	 */
	internal fun pageCode(locale: Locale): String? {
		// Locale.language is already lowercase on current JDKs and may give the legacy "in" for
		// Indonesian, which the "in" branch maps to "id".
		val primary = locale.language.lowercase()
		val code = when (primary) {
			"zh" ->
				when {
					locale.script.equals("Hant", ignoreCase = true) -> "zh-Hant"
					locale.script.equals("Hans", ignoreCase = true) -> "zh-Hans"
					// A script tag outranks the region, so zh-Hans-TW gets zh-Hans; only
					// script-less TW, HK or MO locales get Traditional.
					locale.country.uppercase() in setOf("TW", "HK", "MO") -> "zh-Hant"
					else -> "zh-Hans"
				}
			"in" -> "id" // legacy Java code for Indonesian
			"no" -> "nb" // bare Norwegian defaults to Bokmål
			"nn" -> "nb" // Nynorsk is served the Bokmål page
			"pt" -> "pt-BR" // the only Portuguese page we ship
			else -> primary
		}
		// Only privacy has the full set of localized pages, so a code outside PRIVACY_CODES
		// returns null and every caller falls back to its base page.
		return code.takeIf { it in PRIVACY_CODES }
	}
}
