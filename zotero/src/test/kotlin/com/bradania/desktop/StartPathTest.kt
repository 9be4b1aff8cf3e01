/*
 * Runs the desktop entry point as separate JVMs against one temporary data folder and observes
 * them only through files: the launch report, the instance folder's show- entries and the saved
 * workspace. start() builds each child process from the test's own java binary and class path and
 * sends its output to a log beside the data folder, while waitFor() polls a condition until it
 * holds or time runs out. The first process is destroyed in finally whatever the outcome.
 */
package com.bradania.desktop

import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The start path as a user runs it: Main in its own JVM on a fresh data folder (under Xvfb in CI) loads the
 * native core and PDFium and writes its launch report; a second start on the same folder hands its link to
 * the first, which takes it, and exits.
 */
class StartPathTest {
    /**
     * The log name carries the argument count, so the plain start writes data-0.log and the start
     * with the link writes data-1.log.
     */
    private fun start(dataDir: File, vararg args: String): Process =
        ProcessBuilder(
            listOf(
                File(System.getProperty("java.home"), "bin/java").path, "--enable-native-access=ALL-UNNAMED",
                "-Dbradania.dataDir=$dataDir", "-cp", System.getProperty("java.class.path"), "com.bradania.desktop.MainKt",
            ) + args,
        ).redirectErrorStream(true).redirectOutput(File(dataDir.parentFile, dataDir.name + "-${args.size}.log")).start()

    private fun waitFor(seconds: Int, check: () -> Boolean): Boolean {
        // Polls four times a second, so seconds * 4 tries cover about the given seconds, with one
        // last check after the final sleep.
        repeat(seconds * 4) { if (check()) return true; Thread.sleep(250) }
        return check()
    }

    @Test
    fun firstStartRunsAndASecondHandsItsLinkOver() {
        val dataDir = Files.createTempDirectory("bradania-start").toFile().resolve("data")
        // A local paper for the link to name.
        val local = File(dataDir, "files/accounts/anonymous/files/local").apply { mkdirs() }
        javaClass.getResourceAsStream("/sample/bert-v1.pdf")!!.use { File(local, "linked.pdf").writeBytes(it.readBytes()) }
        val first = start(dataDir)
        try {
            val report = File(dataDir, "logs/launch.json")
            assertTrue(waitFor(120) { report.isFile && report.length() > 0 }, "no launch report")
            val launch = JSONObject(report.readText())
            assertTrue(launch.getBoolean("core"))
            assertTrue(launch.getBoolean("pdfium"))
            assertTrue(first.isAlive)
            val second = start(dataDir, LINK)
            assertTrue(second.waitFor(60, TimeUnit.SECONDS))
            assertEquals(0, second.exitValue())
            val notes = File(dataDir, "instance")
            // Taking the link is judged by no show- file remaining in the instance folder.
            assertTrue(waitFor(30) { notes.listFiles().orEmpty().none { it.name.startsWith("show-") } }, "link not taken")
            // The running instance opened the linked paper: its pane is in the saved workspace.
            val workspace = File(dataDir, "shared_prefs/desktop_workspace.anonymous.json")
            assertTrue(waitFor(60) { workspace.isFile && "local:linked" in workspace.readText() }, "link not opened")
            assertTrue(first.isAlive)
        } finally {
            first.destroy()
            first.waitFor(30, TimeUnit.SECONDS)
        }
    }

    private companion object {
        /**
         * Names the local paper copied above as local:linked, the key later looked for in the
         * workspace.
         */
        const val LINK = "bradania-zotero://open?doc=local:linked&page=2"
    }
}
