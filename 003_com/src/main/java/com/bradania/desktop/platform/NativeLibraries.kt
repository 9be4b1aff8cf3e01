package com.bradania.desktop.platform

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout

/**
 * Finds and loads the bundled native libraries from OS- and architecture-specific folders.
 */
object NativeLibraries {
    /**
     * Ordered candidate directories, most specific first. Searched for both the app-image native
     * folder and a development run.
     */
    fun candidates(): List<File> {
        // Order sets priority: an explicit native directory, then the packaged resources dir, then
        // ./native relative to the working directory; unset properties are dropped.
        val explicit = listOfNotNull(
            System.getProperty("bradania.nativeDir"),
            System.getProperty("compose.application.resources.dir"),
            File("native").absolutePath,
        ).map(::File)
        // For each root, tries os-arch first, then os, then the root itself; e.g. on Linux arm64
        // "linux-arm64", "linux", root.
        return explicit.flatMap { root ->
            listOf(
                File(root, "${DesktopPlatform.osFolder}-${DesktopPlatform.arch}"),
                File(root, DesktopPlatform.osFolder),
                root,
            )
        }
    }

    /** Returns the first existing platform library file for [name] across the candidate directories, else null. */
    fun locate(name: String): File? {
        // Adds the platform prefix and suffix, e.g. "core" becomes "libcore.so" on Linux or
        // "core.dll" on Windows.
        val file = System.mapLibraryName(name)
        return candidates().map { File(it, file) }.firstOrNull { it.isFile }
    }

    private val arena = Arena.global()
    private val opened = HashMap<String, SymbolLookup>()

    /**
     * Loads the named native library once and returns its symbols. Libraries are bound to the
     * global arena, so they stay loaded for the life of the process.
     */
    @Synchronized
    fun load(name: String): SymbolLookup = opened.getOrPut(name) {
        // The error lists every directory searched, to make a missing bundle diagnosable.
        val file = locate(name)
            ?: throw UnsatisfiedLinkError("$name not found; looked in ${candidates().joinToString { it.path }}")
        // On Windows, point the DLL search path at the library's folder so its sibling
        // dependencies can be found.
        if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) {
            // Must run before libraryLookup, because the dependent DLLs are resolved while the
            // library loads.
            addDllDirectory(file.parentFile)
        }
        // The global arena never closes, so the library is never unloaded and cached lookups stay
        // valid.
        SymbolLookup.libraryLookup(file.toPath(), arena)
    }

    /**
     * Sets [dir] as the Windows DLL search directory through `SetDllDirectoryW`.
     *
     * Failures are ignored.
     */
    internal fun addDllDirectory(dir: File) {
        // Any failure, such as a missing symbol, is swallowed; loading then proceeds with the
        // default search path.
        runCatching {
            val kernel32 = SymbolLookup.libraryLookup("kernel32", arena)
            val set = Linker.nativeLinker().downcallHandle(
                kernel32.find("SetDllDirectoryW").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
            )
            // The confined arena frees the path buffer once the call returns.
            Arena.ofConfined().use { callScope ->
                val path = callScope.allocateFrom(ValueLayout.JAVA_BYTE, *(dir.absolutePath + '\u0000').toByteArray(Charsets.UTF_16LE))
                // The int result is ignored.
                set.invokeWithArguments(path)
            }
        }
    }
}
