package com.bradania.desktop.platform

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout

/**
 * Loading the native libraries the app depends on.
 *
 * Libraries are looked up among the candidate directories and opened once;
 * a library that cannot be found or loaded raises [UnsatisfiedLinkError].
 */
object NativeLibraries {

    private val arena: Arena = Arena.global()
    private val opened = HashMap<String, SymbolLookup>()

    /**
     * Search roots, most specific first.
     */
    fun candidates(): List<File> {
        val roots = listOfNotNull(
            System.getProperty("bradania.nativeDir"),
            System.getProperty("compose.application.resources.dir"),
            File("native").absolutePath,
        ).map(::File)
        return roots.flatMap { root ->
            listOf(
                File(root, "${DesktopPlatform.osFolder}-${DesktopPlatform.arch}"),
                File(root, DesktopPlatform.osFolder),
                root,
            )
        }
    }

    /** Locate `name` among the candidates, or null. */
    fun locate(name: String): File? {
        val file = System.mapLibraryName(name)
        return candidates().map { File(it, file) }.firstOrNull { it.isFile }
    }

    @Synchronized
    fun load(name: String): SymbolLookup = opened.getOrPut(name) {
        val file = locate(name)
            ?: throw UnsatisfiedLinkError(
                "$name not found; looked in ${candidates().joinToString { it.path }}",
            )
        // Windows does not search the loaded library's own directory by default,
        // so a dependency sitting next to it would be invisible. Register the
        // directory for the whole process.
        if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) addDllDirectory(file.parentFile)
        try {
            // The global arena keeps every opened library loaded for the life of the process.
            SymbolLookup.libraryLookup(file.toPath(), arena)
        } catch (e: IllegalArgumentException) {
            // java.lang.foreign's load error is a flat wrapper; on Windows the
            // actual reason is asked for separately.
            val diagnosis = if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS)
                // A null diagnosis falls back to the original exception message.
                WindowsLoadFailure.explain(file) else null
            throw UnsatisfiedLinkError(
                if (diagnosis != null) "${file.name}: $diagnosis" else e.message,
            ).apply { initCause(e) }
        }
    }

    internal fun addDllDirectory(dir: File) {
        // Calls kernel32's SetDllDirectoryW with the NUL-terminated UTF-16LE path.
        try {
            // A fresh downcall handle is built on each call; it is only reached once per newly
            // loaded library.
            val k32 = SymbolLookup.libraryLookup("kernel32", arena)
            val setDllDirectoryW = Linker.nativeLinker().downcallHandle(
                k32.find("SetDllDirectoryW").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
            )
            Arena.ofConfined().use { a ->
                val wide = (dir.absolutePath + "\u0000").toByteArray(Charsets.UTF_16LE)
                // allocateFrom copies the bytes into native memory freed when the confined arena
                // closes, after the call has returned.
                setDllDirectoryW.invokeWithArguments(a.allocateFrom(ValueLayout.JAVA_BYTE, *wide))
            }
        } catch (_: Throwable) {
            // Best-effort; a failure leaves the default search order in place.
        }
    }

    /**
     * On Windows, point sqlite-jdbc at the copy shipped with the app, unless
     * `org.sqlite.lib.path` is already set or no shipped copy is found.
     */
    fun useShippedSqlite() {
        // Only Windows is redirected; other systems keep sqlite-jdbc's own library lookup.
        if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS) return
        // An explicit setting wins, and the name is then left alone as well.
        if (System.getProperty("org.sqlite.lib.path") != null) return
        val dll = locate(SQLITE_LIBRARY) ?: return
        // Both properties are set together so the directory and file name always point at the same
        // shipped copy.
        System.setProperty("org.sqlite.lib.path", dll.parentFile.absolutePath)
        System.setProperty("org.sqlite.lib.name", dll.name)
    }

    const val SQLITE_LIBRARY = "sqlitejdbc"
    const val SQLITE_LIB_PATH = "org.sqlite.lib.path"
    const val SQLITE_LIB_NAME = "org.sqlite.lib.name"
}
