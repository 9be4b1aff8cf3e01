package com.bradania.desktop.companion

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.NoteSource
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.themes.ThemeMendeleyOrganize
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.StandIns
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/**
 * Issue #24: "Organize in Mendeley" under a theme's outline tags the papers its passages come from,
 * behind the paid gate (the billing stand-in answers paid for this test only).
 */
class ThemeOrganizeTest {
    @Test
    fun aPaidAccountTagsTheThemesPapers(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        AccountStore.init(context)
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        BillingStore.sync()
        val doc = stubs.mendeley.addDocument("The waggle dance")
        val theme = Files.createTempDirectory("themes").resolve("Bees.md").toFile()
        val outline = NoteOutline.parse("# Bees\n\nForagers dance to show the way.\n${NoteSource(doc, 3).marker()}\n")
        val papers = ThemeMendeleyOrganize.citedPapers(outline.blocks.mapNotNull { it.source }, { it.documentId }, { it.groupId.orEmpty() })
        assertNull(ThemeMendeleyOrganizeDesktop.session(theme, papers))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("pro", JSONObject().put("owned", true)))
            BillingStore.sync()
            val session = assertNotNull(ThemeMendeleyOrganizeDesktop.session(theme, papers))
            session.options = ThemeMendeleyOrganize.Options(tag = true, folder = false)
            withTimeout(30_000) { assertNotNull(session.start(scope)).join() }
            assertIs<ThemeMendeleyOrganize.Session.Phase.Finished>(session.phase)
            assertEquals(listOf("Bees"), stubs.mendeley.document(doc)!!.getJSONArray("tags").toList())
        } finally {
            stubs.billing.answerUnpaid()
            scope.cancel()
        }
    }
}
