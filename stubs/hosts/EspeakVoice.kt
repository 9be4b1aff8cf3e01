// Stand-in for the Windows SAPI voice (SapiVoice): reads aloud through Debian's espeak-ng.
// Chosen off Windows with -Dbradania.readAloud.voice=espeak-ng (ReadAloudVoices.platform).
package com.bradania.stubs.hosts

import com.bradania.desktop.reading.DesktopVoice
import com.bradania.mendeley.reading.ReadAloudVoice
import java.io.File
import javax.swing.SwingUtilities

/** Speaks each utterance with one `espeak-ng` process, reporting its end through [onFinish] on the Swing thread. */
class EspeakVoice(private val program: String = "espeak-ng") : ReadAloudVoice, DesktopVoice {

    override val available: Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, program).canExecute() }

    override var onFinish: ((token: Int, completed: Boolean) -> Unit)? = null

    private var speaking: Process? = null

    @Synchronized
    override fun speak(text: String, language: String?, rate: Float, token: Int) {
        stop()
        val command = mutableListOf(program, "-s", (WORDS_PER_MINUTE * rate).toInt().toString())
        // espeak-ng names its voices by language ("en", "de", "ja"…); an unknown one falls back to its default.
        language?.substringBefore('-')?.lowercase()?.takeIf { it.isNotBlank() }?.let { command += listOf("-v", it) }
        val process = try {
            ProcessBuilder(command + "--stdin").redirectErrorStream(true).start()
        } catch (e: java.io.IOException) {
            SwingUtilities.invokeLater { onFinish?.invoke(token, false) }
            return
        }
        speaking = process
        Thread({
            runCatching { process.outputStream.use { it.write(text.toByteArray()) } }
            process.inputStream.readAllBytes()
            val completed = process.waitFor() == 0 && !stopped(process)
            SwingUtilities.invokeLater { onFinish?.invoke(token, completed) }
        }, "espeak-ng").apply { isDaemon = true }.start()
    }

    @Synchronized
    private fun stopped(process: Process): Boolean = speaking !== process

    @Synchronized
    override fun stop() {
        speaking?.destroy()
        speaking = null
    }

    override fun release() = stop()

    private companion object {
        /** espeak-ng's own default speed, taken as rate 1. */
        const val WORDS_PER_MINUTE = 175
    }
}
