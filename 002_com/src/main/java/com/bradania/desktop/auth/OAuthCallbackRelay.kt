/*
 * Passes an OAuth sign-in callback from a second launch of the app to the running app that is
 * waiting for it, and registers the URL scheme with the operating system. The waiting side calls
 * listen, which binds a loopback socket and writes its port to a file. The launch the system
 * starts calls handOff, which reads that port, sends the query as one line and waits for "ok" or
 * "refused". listen must already be running when the consent page redirects, or there is no port
 * file to find. Registration differs by platform and only ever points the scheme at an installed
 * launcher.
 */
package com.bradania.desktop.auth

import android.util.Log

import com.bradania.desktop.platform.BuildMode
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.edition.BradaniaEdition

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Carries the Zotero sign-in callback (`bradania-zotero://oauth/callback?…`) from the launch the
 * system starts for the URL to the running app's sign-in, which [listen]s on a loopback port.
 * The port is written to a file in the data folder for the handing-off launch to find.
 *
 * Also registers the scheme for the current user so that it opens the installed launcher
 * (Windows: the registry; Linux: a desktop entry and xdg-mime; macOS: the app bundle declares it).
 */
object OAuthCallbackRelay {

    private const val TAG = "Bradania"

    /** The callback's URL scheme. */
    val SCHEME: String get() = BradaniaEdition.current.urlScheme

    /**
     * Resolved on every access, so it always follows the current data folder; listen writes it and
     * the closer that listen returns deletes it.
     */
    private val portFile: File get() = File(DesktopPlatform.dataDir, "oauth-callback.port")

    /** How long a hand-off waits on the running app, in ms. */
    private const val HAND_OFF_TIMEOUT_MS = 5_000

    /**
     * When [args] carry a callback URI, passes its query to the running sign-in and returns true
     * (the launch has nothing else to do); false when there is no callback among them.
     */
    fun handOff(args: Array<String>): Boolean {
        val uri = args.firstOrNull { it.startsWith("$SCHEME://oauth/callback", ignoreCase = true) } ?: return false
        // A missing or unreadable port file, a refused connection and a read timeout all become
        // false here rather than an exception.
        val delivered = runCatching { deliver(uri.substringAfter('?', "")) }.getOrDefault(false)
        if (!delivered) Log.w(TAG, "sign-in callback not delivered: no sign-in is waiting")
        // Returns true even when delivery failed, because the argument was a callback and the
        // launch must not go on as a normal start.
        return true
    }

    /** Sends [query] to the listening app; true when the listener took it. */
    private fun deliver(query: String): Boolean {
        // The file holds only the port number that listen wrote; whitespace around it is
        // tolerated, and anything else throws and is caught in handOff.
        val port = portFile.readText().trim().toInt()
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            socket.soTimeout = HAND_OFF_TIMEOUT_MS
            // Newlines are stripped so the query arrives as exactly one line, which is all the
            // listener's readLine takes.
            socket.getOutputStream().write((query.replace("\n", "") + "\n").toByteArray(Charsets.UTF_8))
            socket.getOutputStream().flush()
            // The listener answers "ok" or "refused"; any other reply, or the stream closing with
            // no line, counts as not delivered.
            return socket.getInputStream().bufferedReader(Charsets.UTF_8).readLine() == "ok"
        }
    }

    /**
     * Listens for relayed callbacks until closed. [callback] gets each callback's query and
     * returns whether it took it.
     */
    fun listen(callback: (String) -> Boolean): AutoCloseable {
        // Port 0 lets the system pick a free port, with a backlog of 8 pending connections, bound
        // to the loopback address.
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        portFile.parentFile?.mkdirs()
        // Written only after binding, so the file always names a port that is already accepting.
        portFile.writeText(server.localPort.toString())
        Thread({
            while (!server.isClosed) {
                // accept throws once the server is closed, and the resulting null ends the loop
                // and the thread.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use {
                    // Errors on one connection, including a callback that throws, are swallowed so
                    // the listener keeps serving the next one.
                    runCatching {
                        it.soTimeout = HAND_OFF_TIMEOUT_MS
                        // A connection that closes before sending a line yields null, which
                        // reaches the callback as an empty query.
                        val query = it.getInputStream().bufferedReader(Charsets.UTF_8).readLine().orEmpty()
                        val taken = callback(query)
                        it.getOutputStream().write((if (taken) "ok\n" else "refused\n").toByteArray(Charsets.UTF_8))
                    }
                }
            }
        }, "bradania-oauth-callback").apply { isDaemon = true }.start()
        // Closing the server stops the accept loop, and deleting the port file makes later
        // hand-offs fail at once.
        return AutoCloseable {
            server.close()
            portFile.delete()
        }
    }

    /** Registers the scheme for this launcher; true when it now points here. */
    fun registerScheme(): Boolean = when (DesktopPlatform.os) {
        DesktopPlatform.Os.WINDOWS -> registerWindows()
        DesktopPlatform.Os.LINUX -> registerLinux()
        // The scheme is declared by the app bundle.
        DesktopPlatform.Os.MACOS -> BuildMode.isInstalled
    }

    /** Registration as the sign-in asks for it before sending the user to the consent page. */
    fun registerAsCallbackHandler(): Boolean = registerScheme()

    /** Whether a callback can reach this app without registering now. */
    fun canReceiveCallbacks(): Boolean = when (DesktopPlatform.os) {
        // Any registered executable counts here, even one that is not this launcher; only
        // registerWindows compares the path with the running launcher.
        DesktopPlatform.Os.WINDOWS -> schemeTarget() != null
        DesktopPlatform.Os.LINUX -> linuxSchemeHandler() != null
        DesktopPlatform.Os.MACOS -> BuildMode.isInstalled
    }

    /** Registers the scheme for installed builds; never throws. */
    fun ensureSchemeRegistered() {
        // Builds that are not installed leave the user's scheme registration untouched.
        if (!BuildMode.isInstalled) return
        runCatching { registerScheme() }.onFailure { Log.w(TAG, "scheme registration failed: ${it::class.simpleName}") }
    }

    /** Relays a made-up callback through a listener; true when it arrives. */
    fun selfTest(): Boolean = runCatching {
        // handOff waits for the listener's reply, and the callback sets received before that reply
        // is written, so the value is already set when the listener closes.
        var received: String? = null
        listen { query -> received = query; true }.use {
            handOff(arrayOf("$SCHEME://oauth/callback?selftest=1"))
        }
        received == "selftest=1"
    }.getOrDefault(false)

    /**
     * The `.exe` the scheme's registered open command runs, or null when none is registered, it
     * cannot be read, or this is not Windows.
     */
    fun schemeTarget(): String? {
        if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS) return null
        return runCatching {
            // The output is read in full before waitFor, so a full pipe cannot stall the child
            // process.
            val process = ProcessBuilder(
                "reg.exe", "query", "HKCU\\Software\\Classes\\$SCHEME\\shell\\open\\command", "/ve",
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
            // A nonzero exit means the key is absent. Otherwise the regex takes the first quoted
            // path ending in .exe, so a value of "C:\App\app.exe" "%1" gives C:\App\app.exe.
            if (process.waitFor() != 0) null
            else Regex("\"([^\"]+\\.exe)\"", RegexOption.IGNORE_CASE).find(output)?.groupValues?.get(1)
        }.getOrNull()
    }

    /** The desktop entry xdg-mime names for the scheme, or null when there is none. */
    fun linuxSchemeHandler(): String? {
        if (DesktopPlatform.os != DesktopPlatform.Os.LINUX) return null
        return runCatching {
            val process = ProcessBuilder("xdg-mime", "query", "default", "x-scheme-handler/$SCHEME")
                .redirectErrorStream(true).start()
            val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8).trim()
            // Accepted only on a zero exit and when the answer names a .desktop file, so an empty
            // or error answer gives null.
            output.takeIf { process.waitFor() == 0 && it.endsWith(".desktop") }
        }.getOrNull()
    }

    /** The launcher jpackage made the running app from, or null when none was. */
    private fun installedLauncher(): String? {
        if (!BuildMode.isInstalled) return null
        // The property is used only when it names an existing file.
        return System.getProperty("jpackage.app-path")?.takeIf { File(it).isFile }
    }

    private fun registerWindows(): Boolean {
        val launcher = installedLauncher() ?: return false
        // The scheme already points at this launcher (paths compared without case), so nothing is
        // rewritten.
        if (schemeTarget()?.equals(launcher, ignoreCase = true) == true) return true
        val key = "HKEY_CURRENT_USER\\Software\\Classes\\$SCHEME"
        // The default value names the scheme, the empty "URL Protocol" value marks it as a URL
        // scheme, and the open command passes the URL as %1 to the quoted launcher; lines are
        // joined with CRLF.
        val text = listOf(
            "Windows Registry Editor Version 5.00",
            "",
            "[$key]",
            "@=${registryValue("URL:${BradaniaEdition.current.desktopAppName}")}",
            "${registryValue("URL Protocol")}=${registryValue("")}",
            "",
            "[$key\\shell\\open\\command]",
            "@=${registryValue("\"$launcher\" \"%1\"")}",
            "",
        ).joinToString("\r\n")
        val registration = File.createTempFile("bradania-scheme", ".reg")
        return try {
            // reg.exe reads .reg files as UTF-16 with a BOM.
            registration.writeBytes(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + text.toByteArray(Charsets.UTF_16LE))
            val process = ProcessBuilder("reg.exe", "import", registration.absolutePath)
                .redirectErrorStream(true).start()
            process.inputStream.readAllBytes()
            process.waitFor() == 0
        } catch (error: Exception) {
            Log.w(TAG, "could not register the $SCHEME scheme: ${error::class.simpleName}")
            false
        } finally {
            // The temporary file is removed whether the import succeeded or threw.
            registration.delete()
        }
    }

    private fun registerLinux(): Boolean {
        val launcher = installedLauncher() ?: return false
        val name = "$SCHEME-url.desktop"
        return runCatching {
            // The per-user applications folder, created when missing; the entry is overwritten on
            // every registration.
            val dir = File(System.getProperty("user.home"), ".local/share/applications").apply { mkdirs() }
            File(dir, name).writeText(
                listOf(
                    "[Desktop Entry]",
                    "Type=Application",
                    "Name=${BradaniaEdition.current.desktopAppName}",
                    "Exec=\"$launcher\" %u",
                    "NoDisplay=true",
                    "MimeType=x-scheme-handler/$SCHEME;",
                    "",
                ).joinToString("\n"),
            )
            // Makes the new entry the user's default handler for the scheme, and the exit code
            // decides the result.
            val process = ProcessBuilder("xdg-mime", "default", name, "x-scheme-handler/$SCHEME")
                .redirectErrorStream(true).start()
            process.inputStream.readAllBytes()
            process.waitFor() == 0
        }.getOrDefault(false)
    }

    /** A `.reg` value: the string between double quotes, escaping `\` and `"`. */
    private fun registryValue(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
