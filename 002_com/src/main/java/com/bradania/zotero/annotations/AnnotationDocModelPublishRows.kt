package com.bradania.zotero.annotations

import com.bradania.mendeley.annotations.pendingPushCount
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Builds the rows for an applied mutation from the bytes that apply returned. A pending count that
 * cannot be parsed counts as 0.
 */
internal fun publishRows(bytes: ByteArray, model: AnnotationDocModel): AnnotationDocModel.Rows =
    AnnotationDocModel.Rows(
        highlights = parseVisibleHighlights(bytes),
        history = model.parseHistory(bytes),
        pendingPushCount = runCatching { pendingPushCount(JSONObject(String(bytes, Charsets.UTF_8))) }.getOrDefault(0),
    )
