/*
 * Answers account, checkout, family and entitlement requests from in-memory maps, all under the
 * one lock that handle takes. handle picks a branch by path prefix and sends any path it does not
 * know to entitlement. The entitlement and family branches first name the caller through userOf,
 * so a request without a bearer is refused with 401 before its route is matched, and every refusal
 * leaves as a thrown Refusal. A test answer set through answerWith or failWith replaces the
 * snapshot and lets a claim through as that answer; when its status is not 200, it also refuses a
 * checkout. Sign-in codes, accounts and session tokens live in separate maps keyed by lowercased
 * email or token, and deleting an account drops all of its sessions.
 */
package com.bradania.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Stand-in for the app's own account, entitlement and family servers (DesktopEntitlementClient,
 * EntitlementServer, BradaniaAccountServer, FamilyServer in both flavours).
 *
 * It answers UNPAID, as for an account that bought nothing: the entitlement says Pro is not owned
 * and carries no licence; a trial or Pro claim, an upgrade checkout, a share and a family code are
 * refused (409 with an `error.code`); a family check is not eligible; a checkout gives a page that
 * takes no payment and never completes, so the entitlement stays unpaid. There is no licence server
 * and this stand-in signs nothing. Only a test's own Kotlin call ([answerWith], [failWith]) sets a
 * different entitlement answer; no request or setting can.
 *
 * Email sign-in works for real: `POST /api/account/code` issues a six-digit code (handed to [mail],
 * and readable by a test with [lastCode]); `POST /api/account/session` accepts it once, within ten
 * minutes, and opens a session.
 */
class BillingStandIn(private val mendeley: MendeleyStandIn) {
    private val random = SecureRandom()

    private class Code(val code: String, val expiresAt: Long, var tries: Int = 0)

    private val codes = HashMap<String, Code>()
    private val accounts = HashMap<String, String>()
    private val sessions = HashMap<String, String>()
    private val checkouts = LinkedHashMap<String, String>()

    /** Where an issued sign-in code is delivered (main prints it). */
    @Volatile var mail: (email: String, code: String) -> Unit = { _, _ -> }

    @Volatile private var answer: Pair<Int, JSONObject>? = null

    // ---- Test-side calls ------------------------------------------------------------------------

    /** The entitlement body an account that bought nothing gets. */
    fun unpaid(userId: String): JSONObject = JSONObject()
        .put("userId", userId)
        .put("serverTime", Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString())
        .put("pro", JSONObject().put("owned", false))
        .put("cache", JSONObject().put("ttlSeconds", 3600).put("offlineGraceSeconds", 86_400))

    /** A test's own answer for the entitlement query and claims, until [answerUnpaid]. */
    fun answerWith(body: JSONObject) {
        answer = 200 to body
    }

    /** A test's own failure for the entitlement calls: [status] with `error.code` [code]. */
    fun failWith(status: Int, code: String) {
        answer = status to JSONObject().put("error", JSONObject().put("code", code))
    }

    /** Back to the unpaid answers. */
    fun answerUnpaid() {
        answer = null
    }

    /** The code last issued to [email], or null. */
    @Synchronized
    fun lastCode(email: String): String? = codes[email.lowercase()]?.code

    /** The checkout ids opened so far (none ever completes). */
    @Synchronized
    fun checkouts(): List<String> = checkouts.keys.toList()

    // ---- Requests -------------------------------------------------------------------------------

    @Synchronized
    fun handle(call: Call, path: String) {
        when {
            path == "/api/account" || path.startsWith("/api/account/") -> account(call, path.removePrefix("/api/account"))
            path.startsWith("/checkout/") -> checkoutPage(call, path.removePrefix("/checkout/"))
            path.startsWith("/api/family/") -> family(call, path.removePrefix("/api/family"))
            else -> entitlement(call, path)
        }
    }

    private fun refused(status: Int, code: String, reason: String) =
        Refusal.json(status, JSONObject().put("error", JSONObject().put("code", code).put("reason", reason)))

    /** Who the bearer is: an email session, a Zotero user named in X-Bradania-User, a Mendeley token's profile, or else a name made from the token. */
    private fun userOf(call: Call): String {
        val token = call.bearer ?: throw refused(401, "unauthorized", "no bearer")
        sessions[token]?.let { return it }
        call.header("X-Bradania-User")?.takeIf { it.isNotBlank() }?.let { return it }
        mendeley.accountOf(token)?.let { return it.profile.getString("id") }
        return "user-" + MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
    }

    private fun entitlement(call: Call, path: String) {
        val userId = userOf(call)
        val m = call.method
        when {
            path == "/api/entitlement" && m == "GET" -> snapshot(call, userId)
            path == "/api/entitlement/claim" && m == "POST" -> {
                val kind = call.jsonObject().optString("kind")
                answer?.let { return snapshot(call, userId) }
                throw if (kind == "trial") refused(409, "trial_unavailable", "stand-in account: no trial is granted")
                else refused(409, "purchase_invalid", "stand-in account: no purchase to claim")
            }
            path == "/api/entitlement/checkout" && m == "POST" -> {
                answer?.takeIf { it.first != 200 }?.let { throw Refusal.json(it.first, it.second) }
                // Mendeley asks for the upgrade here ({product:upgrade}); Zotero at /api/upgrade-checkout.
                if (call.jsonObject().optString("product") == "upgrade") {
                    throw refused(409, "upgrade_not_eligible", "stand-in account: nothing to upgrade from")
                }
                val id = "txn-" + UUID.randomUUID()
                checkouts[id] = userId
                call.json(200, JSONObject().put("checkoutUrl", "${call.origin}/checkout/$id").put("transactionId", id))
            }
            path == "/api/upgrade-checkout" && m == "POST" ->
                throw refused(409, "upgrade_not_eligible", "stand-in account: nothing to upgrade from")
            path == "/api/entitlement/share" && m == "POST" ->
                throw refused(409, "not_owned", "stand-in account: no Pro to share")
            else -> throw refused(404, "not_found", "no such entitlement endpoint")
        }
    }

    private fun snapshot(call: Call, userId: String) {
        val set = answer
        if (set == null) call.json(200, unpaid(userId)) else call.json(set.first, set.second)
    }

    /** The checkout page: it takes no payment and never completes. */
    private fun checkoutPage(call: Call, id: String) {
        if (id !in checkouts) throw Refusal(404, "no such checkout\n")
        val html = """<!doctype html><html><head><meta charset="utf-8"><title>Stand-in checkout</title></head>
            |<body><h1>Stand-in checkout</h1><p>This is a stand-in. No payment is taken here and this purchase never
            |completes; the account stays unpaid.</p><p>Checkout $id</p></body></html>""".trimMargin()
        call.text(200, "text/html; charset=utf-8", html.toByteArray())
    }

    private fun family(call: Call, path: String) {
        userOf(call)
        when {
            path == "/check" && call.method == "POST" -> call.json(200, JSONObject().put("eligible", false))
            path == "/code" && call.method == "POST" -> throw refused(409, "not_eligible", "stand-in account: no family plan")
            else -> throw refused(404, "not_found", "no such family endpoint")
        }
    }

    // ---- Email account ------------------------------------------------------------------------

    private fun account(call: Call, path: String) {
        val m = call.method
        when {
            path == "/code" && m == "POST" -> {
                val body = call.jsonObject()
                val email = body.optString("email").trim().lowercase()
                if (!looksLikeAnAddress(email)) throw refused(400, "invalid_email", "not an address")
                val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
                codes[email] = Code(code, System.currentTimeMillis() + 10 * 60_000L)
                mail(email, code)
                call.json(200, JSONObject().put("sent", true))
            }
            path == "/session" && m == "POST" -> {
                val body = call.jsonObject()
                val email = body.optString("email").trim().lowercase()
                val given = body.optString("code").trim()
                if (!looksLikeAnAddress(email) || given.isEmpty()) throw refused(400, "invalid", "email and code are required")
                val issued = codes[email]
                if (issued == null || issued.expiresAt < System.currentTimeMillis() || issued.code != given) {
                    // Five wrong tries spend the code.
                    if (issued != null && ++issued.tries >= 5) codes.remove(email)
                    throw refused(401, "code_invalid", "wrong or expired code")
                }
                codes.remove(email)
                val userId = accounts.getOrPut(email) { "acct-" + UUID.randomUUID() }
                val token = "bst-" + UUID.randomUUID()
                sessions[token] = userId
                call.json(200, JSONObject().put("token", token).put("userId", userId))
            }
            path == "/session" && m == "DELETE" -> {
                val token = call.bearer
                if (token == null || sessions.remove(token) == null) throw refused(401, "session_invalid", "unknown session")
                call.empty(204)
            }
            path.isEmpty() && m == "DELETE" -> {
                val userId = call.bearer?.let { sessions[it] } ?: throw refused(401, "session_invalid", "unknown session")
                sessions.values.removeIf { it == userId }
                accounts.values.removeIf { it == userId }
                call.empty(204)
            }
            else -> throw refused(404, "not_found", "no such account endpoint")
        }
    }

    private fun looksLikeAnAddress(text: String): Boolean {
        val at = text.lastIndexOf('@')
        return at > 0 && text.indexOf('@') == at && text.none { it.isWhitespace() } &&
            text.substring(at + 1).let { it.contains('.') && !it.startsWith('.') && !it.endsWith('.') }
    }
}
