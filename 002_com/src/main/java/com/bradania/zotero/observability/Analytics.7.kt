package com.bradania.zotero.observability

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.help.DesktopLink
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroRefusal
import com.bradania.zotero.zotero.ZoteroServiceUnavailableException
import com.bradania.zotero.zotero.zoteroRefusal
import com.galratix.sdk.GalraTix
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

object Analytics {
    @Volatile private var tier: (() -> Tier)? = null
    @Volatile private var account: (() -> Account)? = null

    @Volatile var recorder: ((String, Map<String, String>) -> Unit)? = null

    @Volatile var floatRecorder: ((String, Double) -> Unit)? = null

    /** The parameters every signal carries unless it sets them itself. */
    val commonParameterKeys: Set<String> = setOf("tier", "account")

    enum class Account(val wire: String) {
        ZOTERO("zotero"),
        BRADANIA("bradania"),
        NONE("none"),
    }

    enum class FailureReason(val wire: String) {
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown");

        /** Network trouble, cancellations and refusals are expected and are not crash reports on their own. */
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = this != NETWORK && this != CANCELLED && this != REJECTED
    }

    enum class HintClose(val wire: String) {
        OK("ok"),
        OUTSIDE("outside"),
        USED("used"),
        WITHDRAWN("withdrawn"),
    }

    enum class Store(val wire: String) {
        APP_STORE("app_store"),
        PLAY("play"),
        PADDLE("paddle"),
    }

    enum class TierBefore(val wire: String) {
        PRO("pro"),
        TRIAL("trial"),
    }

    enum class WhatsNewVia(val wire: String) {
        LAUNCH("launch"),
        SETTINGS("settings"),
    }

    /**
     * Counts the paper before signalling; duration and pages go out as bands, while the exact
     * duration travels as the float value.
     */
    fun paperOpen(millis: Long, pages: Int, via: OpenVia? = null, inGroup: Boolean = false) {
        paperCounted()
        signal(
            "Perf.paperOpen",
            buildMap {
                put("duration", UsageMeter.Band.millis(millis))
                put("pages", UsageMeter.Band.pages(pages))
                put("group", flag(inGroup))
                via?.let { put("via", it.wire) }
            },
            millis.toDouble(),
        )
    }

    /**
     * Cancellation is checked before IOException and carries no class name; the other reasons keep
     * the exception's simple name.
     */
    fun classifyPurchase(error: Throwable): PurchaseFailure = when (error) {
        is CancellationException -> PurchaseFailure(PurchaseFailureReason.CANCELLED)
        is IOException -> PurchaseFailure(PurchaseFailureReason.NETWORK, error.javaClass.simpleName)
        else -> PurchaseFailure(PurchaseFailureReason.UNKNOWN, error.javaClass.simpleName)
    }

    /**
     * Maps a failure to one reason, first match wins, so the order of the checks decides overlaps.
     * Cancellation comes first so a cancelled Zotero or WebDAV call never counts as an auth or
     * network failure.
     */
    fun classify(error: Throwable): FailureReason {
        if (error is CancellationException) return FailureReason.CANCELLED
        if (error is ZoteroApiException) return classifyZotero(error)
        if (error is WebDavError) return classifyWebDav(error)
        if (error is WebDavNotVerified) {
            // A failed verification with a recorded WebDAV error is classified by that error; with
            // none it means setup was never completed.
            return error.check.error?.let(::classifyWebDav) ?: FailureReason.NOT_CONFIGURED
        }
        if (error is WebDavNotConfigured) return FailureReason.NOT_CONFIGURED
        if (error is LinkedFileException) {
            return when (error.kind) {
                LinkedFileException.Kind.NO_BASE -> FailureReason.NOT_CONFIGURED
                LinkedFileException.Kind.NO_PERMISSION -> FailureReason.REJECTED
                else -> FailureReason.UNKNOWN
            }
        }
        if (error is UnknownHostException || error is SocketTimeoutException ||
            error is ConnectException || error is SSLException ||
            error is InterruptedIOException
        ) {
            return FailureReason.NETWORK
        }
        // Any other java.net IOException is treated as network trouble before the name and message
        // guesses, so such an exception whose message happens to mention "unauthorized" is still
        // counted as network.
        if (error is IOException && error.javaClass.name.startsWith("java.net.")) {
            return FailureReason.NETWORK
        }
        // Otherwise guess from the exception's class name and message.
        val name = error.javaClass.simpleName.lowercase(Locale.ROOT)
        // A class name containing "token" counts as auth, so an exception type like a tokenizer
        // error lands here too.
        if ("auth" in name || "unauthorized" in name || "token" in name) return FailureReason.AUTH
        val message = error.message?.lowercase(Locale.ROOT) ?: ""
        if (message.startsWith("http 401") || "unauthorized" in message || "invalid_grant" in message) {
            return FailureReason.AUTH
        }
        // An IOException that matched nothing above still defaults to network rather than unknown.
        return if (error is IOException) FailureReason.NETWORK else FailureReason.UNKNOWN
    }

    /**
     * A service-unavailable response from Zotero is never reported, whatever classify returns for
     * it.
     */
    fun warrantsCrashReport(error: Throwable): Boolean =
        error !is ZoteroServiceUnavailableException && classify(error).reasonAloneWarrantsCrashReport

    private fun classifyZotero(error: ZoteroApiException): FailureReason = when (zoteroRefusal(error)) {
        null -> FailureReason.UNKNOWN
        ZoteroRefusal.UNAUTHORIZED -> FailureReason.AUTH
        ZoteroRefusal.FORBIDDEN, ZoteroRefusal.PRECONDITION_FAILED -> FailureReason.REJECTED
    }

    private fun classifyWebDav(error: WebDavError): FailureReason = when (error) {
        is WebDavError.Auth -> FailureReason.AUTH
        is WebDavError.Forbidden, is WebDavError.InsufficientStorage, is WebDavError.TooLarge ->
            FailureReason.REJECTED
        is WebDavError.NotDav, is WebDavError.DirMissing, is WebDavError.ParentMissing ->
            FailureReason.NOT_CONFIGURED
        // A cleartext refusal is a setup problem, every other TLS failure a network one.
        is WebDavError.Tls ->
            if (error.kind == WebDavError.Tls.Kind.CLEARTEXT) FailureReason.NOT_CONFIGURED
            else FailureReason.NETWORK
        is WebDavError.Unreachable -> FailureReason.NETWORK
        else -> FailureReason.UNKNOWN
    }

    fun hintShown(hint: String) {
        signal(Help.hintShown(hint))
    }

    fun hintClosed(hint: String, how: HintClose) {
        signal(Help.hintClosed(hint, how))
    }

    fun hintsToggled(on: Boolean) {
        signal(Help.hintsToggled(on))
    }

    fun whatsNewShown(release: Int, via: WhatsNewVia) {
        signal(Help.whatsNewShown(release, via))
    }

    fun whatsNewCardOpened(card: String) {
        signal(Help.whatsNewCardOpened(card))
    }

    fun faqOpened(item: String) {
        signal(Help.faqOpened(item))
    }

    fun iconLegendOpened() {
        signal(Help.iconLegendOpened())
    }

    fun guideOpened(slug: String) {
        signal(Help.guideOpened(slug))
    }

    fun desktopLinkShared(from: DesktopLink.Placement, method: DesktopLink.Method) {
        signal("Desktop.linkShared", mapOf("from" to from.wire, "method" to method.wire))
    }

    private fun signal(named: Pair<String, Map<String, String>>) {
        signal(named.first, named.second)
    }

    private fun flag(value: Boolean): String = if (value) "1" else "0"

    /**
     * The local recorders receive every signal, even before analytics is ready; only the SDK call
     * waits on readiness. The edition is added for the SDK alone, so recorders see the map without
     * it.
     */
    fun signal(name: String, parameters: Map<String, String> = emptyMap(), floatValue: Double? = null) {
        val full = withCommonParameters(parameters)
        recorder?.invoke(name, full)
        if (floatValue != null) {
            floatRecorder?.invoke(name, floatValue)
        }
        if (!Observability.isAnalyticsReady) return
        // A failing SDK never breaks the caller.
        runCatching {
            GalraTix.signal(name, withEdition(full), floatValue, null)
        }
    }

    internal fun withEdition(parameters: Map<String, String>): Map<String, String> =
        if (parameters.containsKey("edition")) parameters
        else parameters + ("edition" to BradaniaEdition.current.serverName)

    /**
     * Adds the tier and account unless the signal carries its own. A provider
     * that throws only loses its own field.
     */
    internal fun withCommonParameters(parameters: Map<String, String>): Map<String, String> {
        var full = parameters
        // A caller-supplied tier or account always wins; the provider is asked only when the key
        // is absent.
        if (!full.containsKey("tier")) {
            // A null or throwing provider leaves the key out rather than failing the signal.
            runCatching { tier?.invoke() }.getOrNull()?.let {
                full = full + ("tier" to it.wire)
            }
        }
        if (!full.containsKey("account")) {
            runCatching { account?.invoke() }.getOrNull()?.let {
                full = full + ("account" to it.wire)
            }
        }
        return full
    }

    /**
     * Only the first owned resolution stamps the ownership start; later calls keep the earliest
     * time until a revocation clears it.
     */
    fun proResolved(owned: Boolean) {
        if (!owned) return
        val kept = Retention.storage ?: return
        // Check and write happen under one lock so concurrent resolutions cannot both stamp the
        // start.
        synchronized(Retention) {
            if (kept.long("bradania.purchase.ownedSince") == null) {
                kept.setLong("bradania.purchase.ownedSince", Retention.now())
            }
        }
    }

    fun proRevokedBy(source: Store) {
        val kept = Retention.storage ?: return
        // Nothing is recorded or cleared while the gate is closed, so a revocation seen then can
        // still be sent later.
        if (!Retention.gateOpen()) return
        // Sent once; the recorded ownership start is taken and cleared with it.
        val since = synchronized(Retention) {
            // Returns from proRevokedBy itself, since the lambda is inlined; no signal is sent on
            // repeats.
            if (kept.long("bradania.analytics.revokedSent") != null) return
            kept.setLong("bradania.analytics.revokedSent", 1L)
            kept.long("bradania.purchase.ownedSince").also {
                kept.setLong("bradania.purchase.ownedSince", null)
            }
        }
        purchase(
            "Purchase.revoked",
            buildMap {
                put("source", source.wire)
                since?.let {
                    put(
                        "days_owned",
                        RetentionBand.daysOwned((Retention.now() - it).coerceAtLeast(0L) / 86_400_000L),
                    )
                }
                // The prior tier is always reported as pro, since this path only follows an owned
                // purchase.
                put("tier_before", TierBefore.PRO.wire)
            },
        )
    }
}
