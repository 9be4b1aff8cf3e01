package com.bradania.zotero.ink

import android.util.Log
import com.bradania.zotero.util.AtomicFiles

/** Change the device record under the lock of its file; a failing change or save is logged. */
internal suspend fun InkDocModel.noteDeviceLocked(
    device: InkDeviceRecord.Store,
    change: (InkDeviceRecord) -> InkDeviceRecord,
) = AtomicFiles.locked(device.file) {
    // A missing record ends the change without creating one.
    val current = device.load() ?: run { return@locked }
    // The field takes the freshly loaded record before the change runs, so it reflects the file
    // even when the change or save fails.
    deviceRecord = current
    val next = try { change(current) } catch (e: Throwable) { Log.e("BradaniaInk", "device record: ${e.javaClass.simpleName}"); return@locked }
    // An unchanged result skips the write entirely.
    if (next != current) {
        try { device.save(next); deviceRecord = next } catch (e: Throwable) {
            Log.e("BradaniaInk", "device record not saved: ${e.javaClass.simpleName}")
        }
    }
}
