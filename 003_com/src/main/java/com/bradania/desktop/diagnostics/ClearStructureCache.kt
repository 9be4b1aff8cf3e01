package com.bradania.desktop.diagnostics

/** Clear cache: deletes the structure cache directory, returning whether that succeeded. */
fun ClearStructureCache(troubleshooting: Troubleshooting): Boolean {
    with(troubleshooting) {
        // A partial deletion returns false, and some files may already be gone.
        return Troubleshooting.structureCacheDir(context).deleteRecursively()
    }
}
