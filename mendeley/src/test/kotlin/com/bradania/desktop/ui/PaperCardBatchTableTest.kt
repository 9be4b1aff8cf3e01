package com.bradania.desktop.ui

import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.ai.DesktopOwnKey
import com.bradania.desktop.export.PaperCardBatch
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeyProvider
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.StandIns
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * Issue #24: "Make paper cards" over several papers behind the paid gate (the billing stand-in answers
 * paid for this test only), with the own key pointed at an endpoint served here; the batch's table
 * lists a row for each paper.
 */
class PaperCardBatchTableTest {
    /** Answers each card request with every field quoting the first sentence of the first passage. */
    private fun endpoint(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/chat/completions") { call ->
            val user = JSONObject(call.requestBody.readBytes().decodeToString()).getJSONArray("messages")
                .getJSONObject(1).getString("content")
            val first = Regex("""\[P1] \(p\. \d+\) (.+?[.!?])(\s|$)""").find(user)!!.groupValues[1]
            val answer = PaperCardField.entries.joinToString("\n") { "${it.letter}: $first [P1]" }
            val body = JSONObject().put("choices", JSONArray().put(JSONObject()
                .put("message", JSONObject().put("role", "assistant").put("content", answer))))
                .toString().toByteArray()
            call.responseHeaders.add("Content-Type", "application/json")
            call.sendResponseHeaders(200, body.size.toLong())
            call.responseBody.use { it.write(body) }
        }
        start()
    }

    @Test
    fun aPaidBatchCardsEachPaperAndItsTableListsThem(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val server = endpoint()
        try {
            val context = DesktopPlatform.context
            AppPrefs.init(context)
            DesktopOwnKey.install()
            AccountStore.init(context)
            MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
            BillingStore.init(context)
            BillingStore.sync()
            val settings = OwnKey.live!!
            val custom = settings.providers().first { it.id == OwnKeyProvider.CUSTOM_ID }
            settings.providerId = custom.id
            settings.setTypedUrl("http://127.0.0.1:${server.address.port}/v1", custom)
            settings.setModel("echo", custom)
            settings.preferredEngine = AIEngine.OWN_KEY
            settings.recordConsent(settings.configuredEndpoint()!!)
            assertEquals(OnDeviceAI.Status.READY, DesktopOnDeviceAI.status())

            assertFalse(Paywall.requirePaidSurface(Analytics.PaywallGate.PAPER_CARDS))
            Paywall.dismiss()
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("pro", JSONObject().put("owned", true)))
            BillingStore.sync()
            assertTrue(Paywall.requirePaidSurface(Analytics.PaywallGate.PAPER_CARDS))

            val dir = Files.createTempDirectory("cards").toFile()
            val papers = listOf("first", "second").map { name ->
                val pdf = dir.resolve("$name.pdf")
                javaClass.getResourceAsStream("/sample/bert-v1.pdf")!!.use { pdf.writeBytes(it.readBytes()) }
                OpenPaper("local:$name", name, pdf, name, null, null)
            }
            assertTrue(PaperCardBatch.shared.start(papers, dir.resolve("out").apply { mkdirs() }))
            val outcome = withTimeout(120_000) {
                while (PaperCardBatch.shared.outcome == null) delay(100)
                PaperCardBatch.shared.outcome!!
            }
            assertEquals(2, outcome.papers, cardOutcomeText(outcome))
            assertEquals(2, batchTable(outcome).load().size)
        } finally {
            stubs.billing.answerUnpaid()
            server.stop(0)
        }
    }
}
