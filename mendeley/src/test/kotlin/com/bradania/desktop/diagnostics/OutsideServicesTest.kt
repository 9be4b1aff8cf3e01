/*
 * Checks each client the app uses for an outside service by publishing a response body at a path
 * on the site object from StandIns.shared() and asserting what the client makes of it. Uploads are
 * read back through stubs.site.received(). Each test instance gets its own temporary directory,
 * used as the app context and as the download folder. Tests that change process-wide state, the
 * PluginHost singleton and the jpackage.app-path system property, undo it in finally blocks so
 * later tests start from the defaults.
 */
package com.bradania.desktop.diagnostics

import android.content.Context
import com.bradania.desktop.family.DesktopFamilyCatalog
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.plugin.HostPlan
import com.bradania.desktop.plugin.PluginHost
import com.bradania.desktop.refreshOnForeground
import com.bradania.desktop.update.HttpSource
import com.bradania.desktop.update.InstallKind
import com.bradania.desktop.update.SelfUpdateRunner
import com.bradania.desktop.update.UpdateHandoff
import com.bradania.mendeley.BuildConfig
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.diagnostics.DiagnosticSendModel
import com.bradania.mendeley.family.FamilyCatalog
import com.bradania.mendeley.family.FamilyCatalogStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.translation.Doorbell
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.update.AppUpdateChecker
import com.bradania.mendeley.update.AppUpdatePolicy
import com.bradania.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The outside services the app calls at settable addresses, each against the stand-in (README). */
class OutsideServicesTest {
    /**
     * applyProperties is called as this field is built, so it has run before any test body starts.
     */
    private val stubs = StandIns.shared().also { it.applyProperties() }
    private val dir = Files.createTempDirectory("services").toFile()

    @Test
    fun theUpdateCheckOffersTheVersionTheSiteWasGiven() = runBlocking {
        // The platform entry is keyed by BuildConfig.CLIENT_PLATFORM, the same value the checker
        // is built with, so the checker reads this entry and the test expects 9.1 to come back as
        // a RECOMMENDED target.
        stubs.site.publish("/updates/api/app-update",
            """{"platforms":{"${BuildConfig.CLIENT_PLATFORM}":{"latestVersion":"9.1","url":"https://example.invalid/get"}}}""".toByteArray())
        val checker = AppUpdateChecker(Context(dir), BuildConfig.CLIENT_PLATFORM, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        val decision = checker.check()
        assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, decision.kind)
        assertEquals("9.1", decision.target)
    }

    @Test
    fun aRequestsStopFromTheSiteBelowThisBuildDoesNotHoldTheWakeHelper() = runBlocking {
        // The site stops requests for installs below this very build, so not this one.
        stubs.site.publish("/updates/api/app-update",
            """{"platforms":{"${BuildConfig.CLIENT_PLATFORM}":{"translationRequestsOff":"${BuildConfig.VERSION_NAME}"}}}""".toByteArray())
        // PluginHost is a shared singleton, so resetForTests runs in finally even when the
        // assertion fails; the calls go refreshRemote, setWakeHelper, then apply, before the plan
        // is read.
        try {
            PluginHost.refreshRemote(true)
            PluginHost.setWakeHelper(true)
            PluginHost.apply()
            // NOT_PAIRED shows that a stop naming exactly this build's VERSION_NAME did not hold
            // the wake helper.
            assertEquals(HostPlan.Held.NOT_PAIRED, PluginHost.plan.wakeHeld)
        } finally {
            PluginHost.resetForTests()
        }
    }

    @Test
    fun theSelfUpdateDownloadsTheSignedArtifactFromTheSiteAndHandsItOff() = runBlocking {
        // The site's artifacts signed with a key of the test's own (the app's key stays the runner's default).
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // Each signature is the Base64 text of an Ed25519 signature made with the test's private
        // key; the matching public key is handed to the runner below.
        fun signed(bytes: ByteArray) = Base64.getEncoder().encodeToString(
            Signature.getInstance("Ed25519").apply { initSign(keys.private); update(bytes) }.sign())
        // 300,000 bytes in a repeating pattern (index times 7, truncated to a byte), so the final
        // content check compares a large, known body.
        val artifact = ByteArray(300_000) { (it * 7).toByte() }
        // Lowercase hex SHA-256, the same string written into the manifest and into the
        // SHA256SUMS.txt line "<sha>  <name>".
        val sha = MessageDigest.getInstance("SHA-256").digest(artifact).joinToString("") { "%02x".format(it) }
        val name = "Bradania-for-Mendeley-linux-x64.tar.gz"
        val manifest = """{"format":2,"edition":"mendeley","kind":"linux-tar","version":"9.1","sha256":"$sha","size":${artifact.size}}""".toByteArray()
        stubs.site.publish("/downloads/linux/mendeley/$name", artifact)
        stubs.site.publish("/downloads/linux/mendeley/$name.sig", signed(artifact).toByteArray())
        // The manifest is published inside a JSON wrapper as Base64 next to its own signature, so
        // the manifest and the artifact are each signed.
        stubs.site.publish("/downloads/linux/mendeley/$name.manifest.json", JSONObject()
            .put("manifest", Base64.getEncoder().encodeToString(manifest)).put("manifestSignature", signed(manifest)).toString().toByteArray())
        stubs.site.publish("/downloads/linux/mendeley/SHA256SUMS.txt", "$sha  $name\n".toByteArray())
        // A launcher script is written under install/bin and its path set as jpackage.app-path;
        // finally clears the property again.
        val launcher = File(dir, "install/bin/app").apply { parentFile.mkdirs(); writeText("#!/bin/sh\n") }
        System.setProperty("jpackage.app-path", launcher.path)
        try {
            val runner = SelfUpdateRunner(InstallKind.LINUX_TAR, HttpSource(), File(dir, "update"), UpdateHandoff,
                "mendeley", BuildConfig.VERSION_NAME, Base64.getEncoder().encodeToString(keys.public.encoded))
            var quit = false
            // The lambda is how the runner asks the app to quit; the test only records that it was
            // called.
            runner.run { quit = true }
            assertEquals(SelfUpdateRunner.State.Restarting, runner.state)
            assertTrue(quit)
            // The artifact must land in the update folder under its published name, byte for byte.
            assertContentEquals(artifact, File(dir, "update/$name").readBytes())
            // The helper waits for the app to end before it swaps the install; the test ends it instead.
            ProcessHandle.current().children().toList()
                .single { it.info().arguments().orElse(emptyArray()).any { a -> a.endsWith("bradania-update.sh") } }.destroy()
        } finally {
            System.clearProperty("jpackage.app-path")
        }
    }

    @Test
    fun theSelfCheckAsksTheConfiguredApiAndTheTokenProxyRefusesABadCode() {
        // The pairs become a map keyed by check label; the API label includes stubs.base.
        val lines = SelfCheck.run().toMap()
        assertEquals("HTTP 401", lines["api ${stubs.base}/mendeley"])
        assertEquals("HTTP 400 invalid_grant", lines["token proxy (bad code)"])
    }

    @Test
    fun troubleshootingSendsADiagnosticBundleToTheInbox() = runBlocking {
        // The send works in an IO scope with the temporary directory as context and a lambda that
        // returns "anonymous".
        val send = Troubleshooting(Context(dir), CoroutineScope(Dispatchers.IO), { "anonymous" }).newSend()
        send.editNote("the reader froze")
        send.send()
        // The send completes asynchronously, so the test polls every 50 ms until it has left
        // Editing and is no longer sending, and withTimeout fails it after 60 seconds.
        withTimeout(60_000) { while (send.phase is DiagnosticSendModel.Phase.Editing || send.sending) delay(50) }
        // The cast throws if the phase ended anywhere other than Sent.
        val receipt = (send.phase as DiagnosticSendModel.Phase.Sent).receipt
        // single requires exactly one received report carrying this receipt.
        val report = stubs.site.received().single { it.getString("receipt") == receipt }
        assertEquals("the reader froze", report.getString("note"))
        assertTrue(report.getJSONArray("zip").toList().contains("README.txt"))
    }

    @Test
    fun aRingIsReadBackByTheOtherSideAndItsAnswerToo() {
        // The same fixed 32-byte key is used for ringing, reporting and both reads.
        val key = ByteArray(32) { it.toByte() }
        assertTrue(Doorbell.ring(key, Doorbell.Ring("doc-1", "ja", wants = 2)))
        assertEquals("doc-1", Doorbell.read(key)!!.ring!!.documentId)
        // After report, a read returns the receipt rather than only the ring.
        assertTrue(Doorbell.report(key, Doorbell.Receipt(done = 2)))
        assertEquals(2, Doorbell.read(key)!!.receipt!!.done)
    }

    @Test
    fun theFamilyCatalogueFromTheSiteMakesAProductLive() = runBlocking {
        val store = FamilyCatalogStore({ Context(dir).getSharedPreferences("family", 0) }, FamilyCatalog.Platform.DESKTOP, { "none" })
        // Before anything is published, the store has no latex product.
        assertNull(store.product("latex"))
        stubs.site.publish("/catalog/family/v1.json",
            """{"version":1,"products":[{"id":"latex","desktop":{"live":true,"url":"https://example.invalid/latex"}}]}""".toByteArray())
        store.refresh(force = true)
        assertEquals("https://example.invalid/latex", store.product("latex")!!.desktopUrl)
    }

    @Test
    fun theWindowComingForwardFetchesTheFamilyCatalogueForProducts() = runBlocking {
        // An app of the family that only this catalogue names.
        val id = "orchard${System.nanoTime()}"
        stubs.site.publish("/catalog/family/v1.json", ("""{"version":1,"products":[{"id":"$id","text":{"name":{"en":"Orchard"}},""" +
            """"desktop":{"live":true,"url":"https://example.invalid/$id"}}]}""").toByteArray())
        // Set up as the app's start does, a day after the last check.
        AppPrefs.init(DesktopPlatform.context)
        AccountStore.init(DesktopPlatform.context)
        BillingStore.init(DesktopPlatform.context)
        // Removing KEY_CHECKED_AT from the family preferences clears the record of the last check
        // before refreshOnForeground(true) runs.
        DesktopPlatform.context.getSharedPreferences("family", 0).edit().remove(FamilyCatalogStore.KEY_CHECKED_AT).apply()
        refreshOnForeground(true)
        // Reading through DesktopFamilyCatalog.store shows the foreground refresh filled that
        // store; if the product is missing, the safe call gives null and the assertion fails.
        assertEquals("https://example.invalid/$id", DesktopFamilyCatalog.store.product(id)?.desktopUrl)
    }
}
