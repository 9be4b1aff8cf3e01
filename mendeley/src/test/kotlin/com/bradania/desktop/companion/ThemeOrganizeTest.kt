package com.bradania.desktop.companion

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.ui.ThemeButton
import com.bradania.desktop.ui.ThemeDialogs
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.themes.ThemeMendeleyOrganize
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.StandIns
import java.io.File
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
import kotlin.test.assertTrue

/**
 * "Organize in Mendeley" under a theme's outline tags the papers its passages come from,
 * behind the paid gate (the billing stand-in answers paid for this test only); the theme
 * switcher's rename dialog refuses a taken name.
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
        // The marker written after the passage ties it to the added document at page 3, and it
        // becomes that block's source.
        val outline = NoteOutline.parse("# Bees\n\nForagers dance to show the way.\n${NoteSource(doc, 3).marker()}\n")
        // Papers are keyed by document id and group id, with an empty group id when there is none.
        val papers = ThemeMendeleyOrganize.citedPapers(outline.blocks.mapNotNull { it.source }, { it.documentId }, { it.groupId.orEmpty() })
        // While unpaid, no session is returned; this is the paid gate.
        assertNull(ThemeMendeleyOrganizeDesktop.session(theme, papers))
        // With SupervisorJob, a failing child does not cancel the scope, and the scope is
        // cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("pro", JSONObject().put("owned", true)))
            BillingStore.sync()
            val session = assertNotNull(ThemeMendeleyOrganizeDesktop.session(theme, papers))
            // Only tagging is chosen, so no folder is created.
            session.options = ThemeMendeleyOrganize.Options(tag = true, folder = false)
            // start returns a job that must not be null, and the test joins it within 30 seconds.
            withTimeout(30_000) { assertNotNull(session.start(scope)).join() }
            assertIs<ThemeMendeleyOrganize.Session.Phase.Finished>(session.phase)
            assertEquals(listOf("Bees"), stubs.mendeley.document(doc)!!.getJSONArray("tags").toList())
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            scope.cancel()
        }
    }

    @Test
    fun renamingAThemeOntoAnotherThemesNameKeepsTheDialogOpenWithTheReason() {
        AppPrefs.init(DesktopPlatform.context)
        val folder = Files.createTempDirectory("themes").toFile()
        File(folder, "Bees.md").writeText("# Bees\n")
        val wasps = File(folder, "Wasps.md").apply { writeText("# Wasps\n") }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Setting the renaming file before composing makes the scene open straight into the rename
        // dialog for Wasps.md.
        ThemeDialogs.renaming = wasps
        val scene = ImageComposeScene(1000, 700, Density(1f)) { BradaniaTheme(darkTheme = false) { ThemeButton(Workspace(scope)) } }
        // nodes flattens every semantics tree in the scene, so dialogs in separate owners are
        // searched too.
        fun nodes(): List<SemanticsNode> {
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
            return scene.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
        }
        // Five renders, 20 ms apart, give recomposition time to settle; each rendered image is
        // closed.
        fun frames() = repeat(5) { scene.render().close(); Thread.sleep(20) }
        // This is the reason text the dialog should show for the taken name "Bees".
        val taken = Strings.get("theme.rename.taken", "Bees")
        try {
            frames()
            // The Rename theme dialog: type the other theme's name and save.
            nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("Bees"))
            frames()
            // The Save button is found by a clickable node whose text matches the localized save
            // label.
            nodes().first { SemanticsActions.OnClick in it.config && Strings.get("action.save") in texts(it) }
                .config[SemanticsActions.OnClick].action!!()
            // The reason may appear after asynchronous work, so the test keeps rendering for up to
            // 10 seconds.
            val deadline = System.currentTimeMillis() + 10_000
            while (nodes().none { taken in texts(it) } && System.currentTimeMillis() < deadline) frames()
            assertTrue(nodes().any { taken in texts(it) }, "the dialog names the taken name")
            // renaming still points at Wasps.md, so the dialog stays open, and the file keeps its
            // name.
            assertEquals(wasps, ThemeDialogs.renaming)
            assertTrue(wasps.isFile)
        } finally {
            // Clearing renaming here keeps the open dialog from carrying into other tests.
            scene.close()
            ThemeDialogs.renaming = null
            scope.cancel()
        }
    }

    /**
     * The plain text and any editable field text are merged, so both labels and typed values can
     * be matched.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).map { it.text }
}
