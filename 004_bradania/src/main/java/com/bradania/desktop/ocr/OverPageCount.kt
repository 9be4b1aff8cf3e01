package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.OpenPdfDocument
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * Open the document this source reads and count its pages in one step.
 */
internal suspend fun overPageCount(
    lock: Mutex,
    closed: Ref.BooleanRef,
    document: Ref.ObjectRef<OpenPdfDocument?>,
    open: suspend () -> OpenPdfDocument,
): Int = overDoc(lock, closed, document, open).pageCount()
