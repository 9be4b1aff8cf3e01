/*
 * Returns the one open document of a page source, opening it on first use under the mutex so
 * concurrent callers wait and then reuse one instance.
 */
package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.OpenPdfDocument
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The one document a page source reads, opened lazily under [lock] so concurrent callers share it;
 * after close every call fails with "closed" instead of reopening.
 */
internal suspend fun overDoc(
    lock: Mutex,
    closed: Ref.BooleanRef,
    document: Ref.ObjectRef<OpenPdfDocument?>,
    open: suspend () -> OpenPdfDocument,
): OpenPdfDocument = lock.withLock {
    if (closed.element) error("closed")
    // open runs while the lock is held, and the result is stored only on success, so an open that
    // throws leaves the slot null and the next call tries again.
    document.element ?: open().also { document.element = it }
}
