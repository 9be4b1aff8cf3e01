/*
 * Test helpers for the own-key AI path. ownKeyEndpoint starts a local server that answers every
 * chat request with the text [answer] builds from the posted messages. startWithOwnKey repeats the
 * app's setup order and points the Custom provider at that server. The server must be created
 * first, because its port goes into the provider URL.
 */
package com.bradania.desktop.ai

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeyProvider
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.StandIns
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

/** An OpenAI-compatible endpoint on this machine that answers each chat with [answer] of its messages. */
internal fun ownKeyEndpoint(answer: (JSONArray) -> String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // The handler reads the "messages" array from the request body and wraps the answer as the
    // single choice of an assistant message.
    createContext("/v1/chat/completions") { call ->
        val messages = JSONObject(call.requestBody.readBytes().decodeToString()).getJSONArray("messages")
        val body = JSONObject().put("choices", JSONArray().put(JSONObject()
            .put("message", JSONObject().put("role", "assistant").put("content", answer(messages)))))
            .toString().toByteArray()
        call.responseHeaders.add("Content-Type", "application/json")
        // The declared length is the byte count of the body that is then written.
        call.sendResponseHeaders(200, body.size.toLong())
        call.responseBody.use { it.write(body) }
    }
    // start runs inside apply, so the returned server is already listening on the port the system
    // picked for port 0.
    start()
}

/**
 * Main's order (preferences, the own key, a sign-in at the Mendeley stand-in, billing), then
 * Settings › AI › Custom pointed at [server] with consent given.
 */
internal suspend fun startWithOwnKey(stubs: StandIns, server: HttpServer) {
    val context = DesktopPlatform.context
    AppPrefs.init(context)
    DesktopOwnKey.install()
    AccountStore.init(context)
    MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
    BillingStore.init(context)
    BillingStore.sync()
    // OwnKey.live is asserted non-null after DesktopOwnKey.install above.
    val settings = OwnKey.live!!
    val custom = settings.providers().first { it.id == OwnKeyProvider.CUSTOM_ID }
    settings.providerId = custom.id
    settings.setTypedUrl("http://127.0.0.1:${server.address.port}/v1", custom)
    settings.setModel("echo", custom)
    settings.preferredEngine = AIEngine.OWN_KEY
    // Consent is recorded for the endpoint the settings above produce; !! throws if no endpoint
    // results from them.
    settings.recordConsent(settings.configuredEndpoint()!!)
}
