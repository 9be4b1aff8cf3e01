/*
 * Declares read-only reading-guide progress: implementers supply the raw state and a per-field
 * found test, and the derived flags and counts are computed only from those.
 */
package com.bradania.zotero.reading.habit

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.reading.guide.ReadingGuide

/**
 * 阅读指南进度的只读契约；由此推出的布尔位与字段计数在这里统一实现。
 */
interface ReadingGuideProgress {
    /** 阅读指南的当前阶段。 */
    val step: ReadingGuide.Step

    /** 已完成的遍数列表。 */
    val completedPasses: List<Int>

    /** 该字段是否已找到 —— [foundCount] 与 [nextUnfound] 的判据。 */
    fun isFound(field: PaperCardField): Boolean

    /** 开始阅读的时刻，未开始为 `null`。 */
    val startedAt: Long?

    val closedAt: Long?

    /** 读完的时刻，未读完为 `null`。 */
    val readAt: Long?

    /** 上一次被改动的时刻。 */
    val updatedAt: Long

    /**
     * Started and read are judged only by whether the matching timestamp is set; closedAt plays no
     * part in either.
     */
    val isStarted: Boolean get() = startedAt != null
    val isRead: Boolean get() = readAt != null
    /** 已找到的字段数。 */
    val foundCount: Int get() = PaperCardField.entries.count(::isFound)
    /** 第一个未找到的字段；全部找到时为 `null`。 */
    val nextUnfound: PaperCardField? get() = PaperCardField.entries.firstOrNull { !isFound(it) }
}
