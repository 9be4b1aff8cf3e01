/*
 * Builds and posts one diagnostics report as a JSON body with the zip embedded as base64, then
 * maps the HTTP answer to an outcome. send checks the zip size and reads the file. It then calls
 * body to assemble the bytes and request to wrap them, and posts through a Transport on the IO
 * dispatcher. The status and body go to outcome, which accepts only a 200 carrying a well-formed
 * receipt. clipped trims the note and contact and cuts them to code-point limits, and logDetail
 * turns a failure into a short log text.
 */
package com.bradania.zotero.diagnostics

import com.bradania.zotero.zotero.ZoteroConfig
import com.bradania.mendeley.ui.SupportLinks
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends a finished diagnostic export to the diagnostic inbox.
 *
 * Every field is plain JSON, the bundle rides inside that body as one
 * standard base64 string, and a valid response carries a short receipt.
 */
object DiagnosticUpload {

    // Where diagnostics are received; the inbox's base is overridable via the `bradania.diagnostics.base` system property.
    val ENDPOINT: String = "${(System.getProperty("bradania.diagnostics.base") ?: "https://inbox.example").trimEnd('/')}/api/diagnostics"

    /** Largest zip that is sent; the limit applies to the zip, not the larger payload built in memory. */
    const val MAX_ZIP_BYTES = 8L * 1024 * 1024

    /**
     * Limits are code points after trimming, as applied by `clipped`.
     */
    const val MAX_NOTE_CHARACTERS = 2000
    /**
     * editContact in the model uses the same 200 through limited, while body applies this constant
     * through clipped after trimming.
     */
    const val MAX_CONTACT_CHARACTERS = 200

    /** One deadline for the whole upload. */
    const val TIMEOUT_SECONDS = 90L

    /** The edition reported with each upload. */
    const val EDITION = "mendeley"

    /** The format a receipt in a successful answer must have. */
    private val RECEIPT = Regex("R-[2-9A-HJKMNP-TV-Z]{6}")

    /**
     * Requests are sent with the JSON media type, which OkHttp sends as the Content-Type header.
     */
    private val JSON = "application/json".toMediaType()

    /** Most of the response body that is read, so an unexpected answer is never held whole in memory. */
    private const val ANSWER_BYTES = 64L * 1024

    /** Shared client, built on first use. */
    internal val http: OkHttpClient by lazy {
        // `callTimeout` bounds the whole call, connect through reading the body, at 90 seconds.
        // The per-phase timeouts cannot extend it.
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * This is the default transport. peekBody reads at most ANSWER_BYTES of the body, and use
     * closes the response afterwards. An IOException from execute propagates to send, which turns
     * it into Unreachable.
     */
    private val okHttp = Transport { request ->
        http.newCall(request).execute().use { response ->
            Answer(response.code, response.peekBody(ANSWER_BYTES).string())
        }
    }

    /** Status and body of the inbox's answer. */
    data class Answer(val status: Int, val body: String)

    /**
     * Why a report did not make it through.
     */
    sealed interface Failure {
        /** The prepared zip is bigger than the inbox accepts, so nothing leaves this device. */
        data object TooLarge : Failure

        /** It was sent but not accepted, and there is no receipt to show for it. */
        data class Refused(val status: Int) : Failure

        /** It was never answered or could not be sent. */
        data object Unreachable : Failure
    }

    /** What finally happened to a report. */
    sealed interface Outcome {
        /** Accepted, with the receipt the inbox returned. */
        data class Sent(val receipt: String) : Outcome

        /**
         * Carries the reason, so callers can tell size, refusal and network problems apart.
         */
        data class Failed(val failure: Failure) : Outcome
    }

    /** Posts a request and returns the answer; replaceable so the network can be swapped out. */
    fun interface Transport {
        /**
         * IOException is declared for Java implementers; send catches any Throwable from post, so
         * a Kotlin transport may throw anything.
         */
        @Throws(IOException::class)
        fun post(request: Request): Answer
    }

    /**
     * About the sender and the running app.
     */
    data class Sender(
        val platform: String,
        val os: String,
        val locale: String,
        val appVersion: String = "2.1.2",
        val build: String = "1"
    )

    /** What the user typed about the problem. */
    data class Message(
        val note: String = "",
        val contact: String = ""
    )

    // The support page code for the locale, or else its language tag cut to 24 characters.
    fun localeCode(locale: Locale): String =
        SupportLinks.pageCode(locale) ?: locale.toLanguageTag().take(24)

    /**
     * Trims first, so leading and trailing whitespace neither counts toward the limit nor is sent.
     * Blank input becomes an empty string.
     */
    fun clipped(text: String, limit: Int): String {
        /**
         * Example: "  hi  " with limit 1 becomes "h"; whitespace-only input is already empty
         * before limited is reached.
         */
        return limited(text.trim(), limit)
    }

    /**
     * Cuts text to at most `limit` code points, never splitting a surrogate pair.
     */
    fun limited(text: String, limit: Int): String {
        // Counts code points, not chars. "😀a" with limit 1 becomes "😀", which is two chars.
        if (text.codePointCount(0, text.length) <= limit) return text
        // offsetByCodePoints gives the char index after limit code points, so the cut falls
        // between whole characters.
        return text.substring(0, text.offsetByCodePoints(0, limit))
    }

    /**
     * Assembles the payload as bytes rather than one large string, since base64
     * grows the zip by a third.
     */
    fun body(zip: ByteArray, message: Message, sender: Sender): ByteArray {
        // Built with JSONObject so that user text is escaped; the zip is added by hand afterwards
        // to avoid a second large string.
        val fields = JSONObject()
            .put("edition", EDITION)
            .put("platform", sender.platform)
            .put("appVersion", sender.appVersion)
            .put("build", sender.build)
            .put("os", sender.os)
            .put("locale", sender.locale)
            .put("note", clipped(message.note, MAX_NOTE_CHARACTERS))
            .put("contact", clipped(message.contact, MAX_CONTACT_CHARACTERS))
            .toString()

        // The JSON fields without their closing brace, followed by the zip as one more field.
        val head = fields.substring(0, fields.length - 1).toByteArray(Charsets.UTF_8)
        // Standard base64 output never contains a quote or backslash, so the encoded zip can sit
        // inside a JSON string without escaping.
        val encoded = Base64.getEncoder().encode(zip)
        // The extra 16 bytes cover the 8-byte zip key prefix and the 2-byte closing, so the buffer
        // is not regrown. An 8 MiB zip encodes to 11,184,812 bytes.
        val out = ByteArrayOutputStream(head.size + encoded.size + 16)
        // Example: the fields {"edition":"mendeley",...,"contact":""} lose their final brace, then
        // ,"zip":"<base64>"} closes the object, giving one JSON object.
        out.write(head)
        out.write(",\"zip\":\"".toByteArray(Charsets.UTF_8))
        out.write(encoded)
        out.write("\"}".toByteArray(Charsets.UTF_8))
        // toByteArray copies the buffer, so at this point both the stream and the result are held
        // in memory.
        return out.toByteArray()
    }

    /**
     * The POST request, carrying the client header.
     */
    fun request(body: ByteArray, endpoint: String = ENDPOINT): Request =
        Request.Builder()
            .url(endpoint)
            .header("X-Bradania-Client", ZoteroConfig.CLIENT_HEADER)
            .post(body.toRequestBody(JSON))
            .build()

    /**
     * The receipt from the answer's JSON body, or null when the body is not
     * JSON of that shape or the receipt does not have the expected format.
     */
    fun receipt(body: String): String? {
        // Unparseable JSON, a missing key and a non-string receipt all give null here.
        val socket: String? = try {
            // opt returns null for a missing key, and the as? cast drops numbers and other values
            // that are not strings.
            JSONObject(body).opt("receipt") as? String
        } catch (_: Throwable) {
            // Any throwable from parsing gives null, including a body that is not a JSON object,
            // such as an array.
            null
        }
        // The whole string must match: R- followed by exactly six characters from the allowed set,
        // so surrounding spaces or a longer code fail.
        return socket?.takeIf { RECEIPT.matches(it) }
    }

    /**
     * Only a 200 answer carrying a valid receipt counts as sent; anything else
     * is refused with its status.
     */
    fun outcome(status: Int, body: String): Outcome {
        // Any status other than 200 is refused even when its body holds a well-formed receipt. A
        // 200 whose receipt is missing or malformed is refused with status 200.
        val receiptCode = if (status == 200) receipt(body) else null
        return if (receiptCode != null) Outcome.Sent(receiptCode) else Outcome.Failed(Failure.Refused(status))
    }

    /**
     * Sends `zip` to the inbox on the IO dispatcher; a zip larger than
     * [MAX_ZIP_BYTES] is not sent.
     */
    suspend fun send(
        zip: File,
        message: Message,
        sender: Sender,
        endpoint: String = ENDPOINT,
        transport: Transport = okHttp
    ): Outcome = withContext(Dispatchers.IO) {
        // Example: a zip of exactly 8,388,608 bytes is sent, while one byte more fails as TooLarge
        // without any network call.
        val size = zip.length()
        // The size is checked before the file is read, so an oversized zip is never loaded into
        // memory. A missing file reports length 0 and then fails at `readBytes`, which ends as
        // Unreachable.
        if (size > MAX_ZIP_BYTES) return@withContext Outcome.Failed(Failure.TooLarge)

        try {
            // The whole zip is read into memory and then grows by a third as base64 inside body.
            val payload = body(zip = zip.readBytes(), message = message, sender = sender)
            // The default endpoint comes from the system property, read once when the object is
            // initialised.
            val answer = transport.post(request(payload, endpoint))
            // A status other than 200, or a bad receipt, comes back as Refused here rather than
            // being thrown, so it never reaches the catch below.
            outcome(answer.status, answer.body)
        } catch (_: Throwable) {
            // Anything thrown while reading, building or sending counts as unreachable.
            Outcome.Failed(Failure.Unreachable)
        }
    }

    /**
     * `bytes` appears only in the TooLarge text. The other failures ignore it.
     */
    fun logDetail(failure: Failure, bytes: Long): String = when (failure) {
        // The model passes the zip length it read before deleting the file, so this count survives
        // the deletion.
        Failure.TooLarge -> "too large ($bytes bytes)"
        is Failure.Refused -> "status ${failure.status}"
        // The when covers every Failure subtype, so a new subtype must be added here before the
        // code compiles.
        Failure.Unreachable -> "unreachable"
    }
}
