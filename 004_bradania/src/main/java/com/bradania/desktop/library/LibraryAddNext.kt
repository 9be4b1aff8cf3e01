package com.bradania.desktop.library

import java.io.File
import kotlinx.coroutines.Job

/**
 * Adds the next file only after the previous add has finished: joins both
 * [previous] (its upload) and [cleanup] before starting the upload.
 *
 * [previous] is passed in rather than read from the field.
 */
internal suspend fun LibraryAdd.runNext(previous: Job?, file: File) {
    // The previous upload must finish before this one starts, so adds never overlap or arrive out
    // of order.
    previous?.join()
    cleanup?.join()
    upload(file)
}
