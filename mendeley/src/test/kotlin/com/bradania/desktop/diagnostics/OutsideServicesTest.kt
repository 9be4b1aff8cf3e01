package com.bradania.desktop.diagnostics

import android.content.Context
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.diagnostics.DiagnosticSendModel
import com.bradania.mendeley.family.FamilyCatalog
import com.bradania.mendeley.family.FamilyCatalogStore
import com.bradania.mendeley.translation.Doorbell
import com.bradania.mendeley.update.AppUpdateChecker
import com.bradania.mendeley.update.AppUpdatePolicy
import com.bradania.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The outside services the app calls at settable addresses, each against the stand-in (README). */
class OutsideServicesTest {
    private val stubs = StandIns.shared().also { it.applyProperties() }
    private val dir = Files.createTempDirectory("services").toFile()

    @Test
    fun theUpdateCheckOffersTheVersionTheSiteWasGiven() = runBlocking {
        stubs.site.publish("/updates/api/app-update",
            """{"platforms":{"${BuildConfig.CLIENT_PLATFORM}":{"latestVersion":"9.1","url":"https://example.invalid/get"}}}""".toByteArray())
        val checker = AppUpdateChecker(Context(dir), BuildConfig.CLIENT_PLATFORM, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        val decision = checker.check()
        assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, decision.kind)
        assertEquals("9.1", decision.target)
    }

    @Test
    fun theSelfCheckAsksTheConfiguredApiAndTheTokenProxyRefusesABadCode() {
        val lines = SelfCheck.run().toMap()
        assertEquals("HTTP 401", lines["api ${stubs.base}/mendeley"])
        assertEquals("HTTP 400 invalid_grant", lines["token proxy (bad code)"])
    }

    @Test
    fun troubleshootingSendsADiagnosticBundleToTheInbox() = runBlocking {
        val send = Troubleshooting(Context(dir), CoroutineScope(Dispatchers.IO), { "anonymous" }).newSend()
        send.editNote("the reader froze")
        send.send()
        withTimeout(60_000) { while (send.phase is DiagnosticSendModel.Phase.Editing || send.sending) delay(50) }
        val receipt = (send.phase as DiagnosticSendModel.Phase.Sent).receipt
        val report = stubs.site.received().single { it.getString("receipt") == receipt }
        assertEquals("the reader froze", report.getString("note"))
        assertTrue(report.getJSONArray("zip").toList().contains("README.txt"))
    }

    @Test
    fun aRingIsReadBackByTheOtherSideAndItsAnswerToo() {
        val key = ByteArray(32) { it.toByte() }
        assertTrue(Doorbell.ring(key, Doorbell.Ring("doc-1", "ja", wants = 2)))
        assertEquals("doc-1", Doorbell.read(key)!!.ring!!.documentId)
        assertTrue(Doorbell.report(key, Doorbell.Receipt(done = 2)))
        assertEquals(2, Doorbell.read(key)!!.receipt!!.done)
    }

    @Test
    fun theFamilyCatalogueFromTheSiteMakesAProductLive() = runBlocking {
        val store = FamilyCatalogStore({ Context(dir).getSharedPreferences("family", 0) }, FamilyCatalog.Platform.DESKTOP, { "none" })
        assertNull(store.product("latex"))
        stubs.site.publish("/catalog/family/v1.json",
            """{"version":1,"products":[{"id":"latex","desktop":{"live":true,"url":"https://example.invalid/latex"}}]}""".toByteArray())
        store.refresh(force = true)
        assertEquals("https://example.invalid/latex", store.product("latex")!!.desktopUrl)
    }
}
