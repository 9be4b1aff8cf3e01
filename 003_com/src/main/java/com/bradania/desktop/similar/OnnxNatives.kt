package com.bradania.desktop.similar

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.NativeLibraries

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout

/**
 * Makes the ONNX Runtime native library loadable before its first use.
 *
 * The Java bindings look for the native library in the directory named by
 * [PATH_PROPERTY]. [prepare] finds a directory that holds the library and
 * sets that property; every embedder constructor must go through it.
 */
internal object OnnxNatives {

    private const val TAG = "BradaniaSimilar"

    /** System property the Java bindings read for the native library directory. */
    const val PATH_PROPERTY = "onnxruntime.native.path"

    /** Platform file name of the runtime, with `dylib` in place of `jnilib`. */
    val libraryName: String
        get() = System.mapLibraryName("onnxruntime")
            .replace("jnilib", "dylib")

    @Volatile
    private var prepared = false

    @Volatile
    private var preloaded = false

    /** Directory that ships the runtime, or null when absent on this machine. */
    fun directory(): File? {
        // An explicit property is honoured only if the library is actually in that directory;
        // otherwise no candidate search is tried.
        System.getProperty(PATH_PROPERTY)?.let { path ->
            val dir = File(path)
            return dir.takeIf { File(it, libraryName).isFile }
        }
        return NativeLibraries.candidates()
            .firstOrNull { File(it, libraryName).isFile }
    }

    /**
     * Points the binding at the runtime and, outside Windows, disables
     * telemetry through the environment. Idempotent; false when absent.
     */
    @Synchronized
    fun prepare(): Boolean {
        if (prepared) return true
        val dir = directory() ?: return false
        // Set before the bindings first load, so they search this directory.
        System.setProperty(PATH_PROPERTY, dir.absolutePath)
        if (DesktopPlatform.os == DesktopPlatform.Os.WINDOWS) {
            // On Windows the directory is also added to the DLL search path so the runtime's own
            // dependencies resolve.
            NativeLibraries.addDllDirectory(dir)
        } else {
            disableTelemetryVariable()
        }
        prepared = true
        return true
    }

    /**
     * Sets `ORT_DISABLE_TELEMETRY=1` in the process environment through the
     * C library's `setenv`; a failure is only logged.
     */
    private fun disableTelemetryVariable() {
        runCatching {
            val linker = Linker.nativeLinker()
            // Declared as int setenv(const char*, const char*, int), the C library signature.
            val setenv = linker.downcallHandle(
                linker.defaultLookup().find("setenv").orElseThrow(),
                FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS,
                    ValueLayout.JAVA_INT,
                ),
            )
            // The confined arena frees the two C strings once setenv returns; setenv copies its
            // arguments.
            Arena.ofConfined().use { arena ->
                setenv.invokeWithArguments(
                    arena.allocateFrom("ORT_DISABLE_TELEMETRY"),
                    arena.allocateFrom("1"),
                    1,
                )
            }
        }.onFailure {
            android.util.Log.w(TAG, "telemetry variable: ${it::class.simpleName}")
        }
    }

    /**
     * Loads the library by its absolute path before the binding's own loader
     * asks. Windows only; runs once, and a failure is only logged.
     */
    @Synchronized
    fun preloadOnWindows() {
        if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS || preloaded) return
        // Preloading only makes sense once the path property and DLL directory are set.
        if (!prepare()) return
        val dir = directory() ?: return
        runCatching {
            // The global arena keeps the library loaded for the life of the process.
            SymbolLookup.libraryLookup(File(dir, libraryName).toPath(), Arena.global())
        }.onFailure {
            android.util.Log.w(TAG, "preload: ${it::class.simpleName}")
        }
        // Set even after a failure, so a failed preload is not retried.
        preloaded = true
    }
}
