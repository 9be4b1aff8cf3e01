/*
 * Holds one annotation as read from Zotero and derives the values the app shows or stores: corpus
 * words, display text, an ARGB colour, and a StoredHighlight built by noteRow. Each derived
 * property is recomputed from the constructor fields on every access.
 */
package com.bradania.zotero.zotero

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.mendeley.text.CjkText
/**
 * 一条 Zotero 标注行：[words] 取划线文字或批注原文，[displayWords] 供卡片展示。
 */
data class ZoteroAnnotationRow(
    val key: String,
    val fileId: String,
    val kind: String,
    val page: Int,
    val text: String?,
    val comment: String?,
    val color: String,
    /** 排序用位置标识，可为 null。 */
    val sortIndex: String? = null,
) {
    /** 语料：首个非空的划线文字或批注（去首尾空白）。 */
    val words: String
        get() = listOfNotNull(text, comment)
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()

    /** 卡片展示用句内文：划线文字压缩空白，无则取批注。 */
    val displayWords: String
        get() = text?.trim()?.takeIf { it.isNotEmpty() }
            ?.let(CjkText::collapseSpaces)
            ?: comment?.trim().orEmpty()

    /** 宿主标注色（RGB hex，无透明通道）→ 不透明 ARGB；无法解析回落琥珀黄。 */
    val colorArgb: Int
        get() = color.removePrefix("#")
            .takeIf { it.length == 6 }
            ?.toIntOrNull(16)
            ?.let { 0xFF000000.toInt() or it }
            ?: 0xFFFFD400.toInt()

    /**
     * 转为本地标注行：便笺取批注作 quote，其余取划线文字、批注另存；
     * 页码转为从 0 起的页索引。
     */
    fun noteRow(): StoredHighlight {
        // A sticky note keeps its words in comment, so here its comment becomes the text and no
        // separate comment is kept.
        val isNote = kind == "sticky_note"
        // Page 1 becomes pageIndex 0, and page 0 or any negative page is clamped to 0. pageRects
        // starts empty, and remoteKey reuses the Zotero key.
        return StoredHighlight(
            id = key,
            kind = kind,
            colorArgb = colorArgb,
            text = if (isNote) comment else text,
            conflictKind = null,
            pageIndex = (page - 1).coerceAtLeast(0),
            pageRects = emptyList(),
            comment = if (isNote) null else comment,
            remoteKey = key,
        )
    }
}
