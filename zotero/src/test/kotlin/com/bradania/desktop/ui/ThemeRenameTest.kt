/*
 * Opens the theme button's rename dialog over a temporary folder of two theme files and tries to
 * rename one onto the other. Setting ThemeDialogs.renaming before the scene is built makes the
 * dialog show for the Wasps file. The test types into its text field, presses Save through
 * semantics actions, and renders frames until the refusal text appears. It then checks that
 * renaming still points at the same file and that the file still exists.
 */
package com.bradania.desktop.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The top bar's theme switcher (Zotero copy of ThemeMenu) refuses a rename onto a taken name in its dialog. */
class ThemeRenameTest {
    @Test
    fun renamingAThemeOntoAnotherThemesNameKeepsTheDialogOpenWithTheReason() {
        AppPrefs.init(DesktopPlatform.context)
        val folder = Files.createTempDirectory("themes").toFile()
        // Bees.md supplies the name the rename collides with.
        File(folder, "Bees.md").writeText("# Bees\n")
        val wasps = File(folder, "Wasps.md").apply { writeText("# Wasps\n") }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Set before the scene is created, so the first composition already shows the dialog.
        ThemeDialogs.renaming = wasps
        val scene = ImageComposeScene(1000, 700, Density(1f)) { BradaniaTheme(darkTheme = false) { ThemeButton(Workspace(scope)) } }
        // Walks the tree depth first, each node before its children.
        fun nodes(): List<SemanticsNode> {
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
            return scene.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
        }
        // render() with no argument takes the current time, and the 20 ms sleeps let real time
        // pass between the five frames.
        fun frames() = repeat(5) { scene.render().close(); Thread.sleep(20) }
        // The exact refusal text for the name Bees, as Strings formats it.
        val taken = Strings.get("theme.rename.taken", "Bees")
        try {
            frames()
            // The Rename theme dialog: type the other theme's name and save.
            nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("Bees"))
            frames()
            nodes().first { SemanticsActions.OnClick in it.config && Strings.get("action.save") in texts(it) }
                .config[SemanticsActions.OnClick].action!!()
            // Renders frames for up to 10 s until the refusal shows.
            val deadline = System.currentTimeMillis() + 10_000
            while (nodes().none { taken in texts(it) } && System.currentTimeMillis() < deadline) frames()
            assertTrue(nodes().any { taken in texts(it) }, "the dialog names the taken name")
            // renaming is unchanged, so the dialog is still open on Wasps, and the file below was
            // not moved.
            assertEquals(wasps, ThemeDialogs.renaming)
            assertTrue(wasps.isFile)
        } finally {
            scene.close()
            // Cleared so no later scene opens the dialog.
            ThemeDialogs.renaming = null
            scope.cancel()
        }
    }

    /**
     * Text plus the EditableText value, so a field's current content matches as well as labels do.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).map { it.text }
}
