/*
 * Lists the deadline options, each paired with the stable string that gets persisted.
 */
package com.bradania.zotero.reading.habit

/**
 * 截止日的选项。持久化的是稳定的 [wire] 字符串而不是枚举名。
 */
enum class ReadingDeadlineChoice(val wire: String) {
    TOMORROW("tomorrow"),
    THIS_WEEK("this_week"),
    DATE("date"),
    NONE("none"),
}
