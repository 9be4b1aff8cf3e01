/*
 * Asks the open PDF document for its page count, suspending until it answers.
 */
package com.bradania.zotero.annotations

import com.bradania.zotero.pdf.OpenPdfDocument

private suspend fun pageCount(doc: OpenPdfDocument): Int = doc.pageCount()
