package com.bradania.desktop.ocr

import com.bradania.zotero.pdf.OpenPdfDocument
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * Count the text the document already carries on [page].
 *
 * The count goes through [overDoc], so it shares the single [OpenPdfDocument] and its Mutex with
 * the render the recognition will run on.
 */
internal suspend fun overVisibleTextCount(
    lock: Mutex,
    closed: Ref.BooleanRef,
    document: Ref.ObjectRef<OpenPdfDocument?>,
    open: suspend () -> OpenPdfDocument,
    page: Int,
): Int = overDoc(lock, closed, document, open).visibleTextCharacterCount(page)
