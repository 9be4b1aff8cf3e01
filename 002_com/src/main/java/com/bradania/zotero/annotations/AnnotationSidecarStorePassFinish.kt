package com.bradania.zotero.annotations

/**
 * The locked tail of [AnnotationSidecarStore.Pass.finish]: unregisters [pass], replays its
 * recorded edits onto [outcome] and writes the merged bytes only when they differ from the
 * file's current bytes.
 */
internal fun finishPass(
    store: AnnotationSidecarStore,
    pass: AnnotationSidecarStore.Pass,
    outcome: ByteArray,
    onSkipped: (Throwable) -> Unit,
): AnnotationSidecarStore.Finished =
    store.file.locked {
        // Unregistering first, under the file lock, means no further edits get recorded into this
        // pass while its recording is replayed.
        pass.unregister()
        val replayed = pass.recorded
        val merged = pass.replay.replayOnto(outcome, onSkipped)
        // Skipping equal bytes avoids a write when the replay changed nothing.
        if (!merged.contentEquals(store.file.currentLocked())) {
            store.file.putLocked(merged)
        }
        AnnotationSidecarStore.Finished(merged, replayed)
    }
