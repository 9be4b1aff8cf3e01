package com.bradania.desktop.websnapshot

import com.bradania.desktop.platform.DesktopPlatform
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Discovery of a Chromium-family headless browser. Everything OS- or environment-dependent
 * (OS, environment variables, and "is this program runnable") is a parameter, so the candidate
 * sets can be computed from fixtures; [find] defaults them to the current machine.
 */
object BrowserLocator {

    /**
     * Ordered candidate executable paths for [os]. Windows yields absolute known install paths
     * from the Program Files / per-user environment variables; Linux yields PATH-resolved names;
     * macOS yields fixed app-bundle executable paths. Candidate order is deterministic.
     */
    fun candidates(os: DesktopPlatform.Os, env: Map<String, String>): List<Path> = when (os) {
        // Edge is probed before Chrome, and the 64-bit and 32-bit Program Files locations are both
        // tried. Unset variables drop out as null, and distinct() removes repeats when two
        // variables resolve to the same base path.
        DesktopPlatform.Os.WINDOWS -> listOfNotNull(
            candidatesUnder(env, "ProgramFiles(x86)", "Microsoft", "Edge", "Application", "msedge.exe"),
            candidatesUnder(env, "ProgramFiles", "Microsoft", "Edge", "Application", "msedge.exe"),
            candidatesUnder(env, "ProgramFiles", "Google", "Chrome", "Application", "chrome.exe"),
            candidatesUnder(env, "ProgramFiles(x86)", "Google", "Chrome", "Application", "chrome.exe"),
            candidatesUnder(env, "LOCALAPPDATA", "Google", "Chrome", "Application", "chrome.exe"),
        ).distinct()
        // Each name is tried across every PATH directory before the next name is considered. With
        // PATH "/a:/b" the list begins /a/microsoft-edge, /b/microsoft-edge,
        // /a/microsoft-edge-stable, and so on, so name preference outranks PATH order.
        DesktopPlatform.Os.LINUX -> {
            // A missing PATH becomes an empty string, which yields no directories and therefore an
            // empty candidate list rather than an error.
            val pathDirs = env["PATH"].orEmpty()
                .split(File.pathSeparatorChar)
                .filter { it.isNotBlank() }
            // Blank entries were filtered out first, so an empty PATH segment such as "a::b" never
            // turns into a bare relative name.
            LINUX_NAMES.flatMap { name -> pathDirs.map { dir -> Paths.get(dir, name) } }
        }
        // These are fixed system-wide bundle locations, and the environment is not consulted on
        // macOS.
        DesktopPlatform.Os.MACOS -> listOf(
            Paths.get("/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge"),
            Paths.get("/Applications/Google Chrome.app/Contents/MacOS/Google Chrome"),
            Paths.get("/Applications/Chromium.app/Contents/MacOS/Chromium"),
        )
    }

    /**
     * The first candidate that is a runnable program, or null. [isProgram] is the filesystem
     * probe (a probe that throws counts as "not a program"); null means "not installed".
     */
    fun find(
        os: DesktopPlatform.Os = DesktopPlatform.os,
        env: Map<String, String> = System.getenv(),
        isProgram: (Path) -> Boolean = { Files.isRegularFile(it) && Files.isExecutable(it) },
    ): Path? = candidates(os, env).firstOrNull { runCatching { isProgram(it) }.getOrDefault(false) }

    /**
     * The argument set for converting [html] to [out]: a separate [profile], a hard resolver
     * block (MAP * ~NOTFOUND) on top of an unreachable explicit proxy, no default browser check,
     * no background/component/extension network, and no synthesized Chrome header/footer.
     * The final token is the local `file://` URL to print.
     */
    fun arguments(browser: Path, profile: File, out: File, html: File): List<String> = listOf(
        browser.toString(),
        "--headless",
        "--disable-gpu",
        "--no-first-run",
        "--no-default-browser-check",
        "--user-data-dir=${profile.absolutePath}",
        "--host-resolver-rules=MAP * ~NOTFOUND",
        "--proxy-server=http://127.0.0.1:9",
        "--proxy-bypass-list=<-loopback>",
        "--disable-background-networking",
        "--disable-component-update",
        "--disable-extensions",
        "--disable-sync",
        "--mute-audio",
        "--no-pdf-header-footer",
        "--print-to-pdf-no-header",
        "--print-to-pdf=${out.absolutePath}",
        html.toURI().toASCIIString(),
    )

    /** Linux executable names, in preference order (Edge before Chrome before Chromium). */
    val LINUX_NAMES =
        listOf(
            "microsoft-edge",
            "microsoft-edge-stable",
            "google-chrome",
            "google-chrome-stable",
            "chromium",
            "chromium-browser",
        )

    /**
     * `<env>/<segments…>` if [envName] is set (case-insensitively — Windows variables are not case
     * sensitive) to a non-blank base path, else null. Keeps the Windows candidate list free of
     * optional-base handling.
     */
    private fun candidatesUnder(
        env: Map<String, String>,
        envName: String,
        vararg segments: String,
    ): Path? = env.entries.firstOrNull { it.key.equals(envName, ignoreCase = true) }?.value
        ?.takeIf { it.isNotBlank() }?.let { base -> Paths.get(base, *segments) }
}
