/*
 * Decides how a theme note's HTML is written back through a ThemeZoteroNoteWriter, and returns the
 * ledger record to keep together with an Outcome. If no record or no current version is known, a
 * new note is created. If the cached version differs from current, the update is skipped.
 */
package com.bradania.zotero.zotero

/**
 * 主题写回的纯决策：依有无旧主题笔记及其版本，选择更新或新建。
 */
object ThemeZoteroNoteSend {

    /*
     * 主题笔记写回宿主的结局。
     */
    enum class Outcome { CREATED, UPDATED, CREATED_BESIDE_EDITED }

    /**
     * 根据「是否有旧主题笔记」的决策写回 [html]：
     * - [over] 或 [current] 为 null → 直接创建新主题笔记，[Outcome.CREATED]；
     * - 已有且版本未变 → 更新原笔记，[Outcome.UPDATED]；
     * - 已有但版本冲突 → 不覆盖，旁边新建，[Outcome.CREATED_BESIDE_EDITED]
     *   （用户在 Zotero 改过的笔记不被盖掉）。
     *
     * @return 新账本记录（创建后为新主题笔记，更新沿用原地址）与结局。
     */
    suspend fun write(
        html: String,
        over: ThemeZoteroNoteRecord?,
        current: Int?,
        writer: ThemeZoteroNoteWriter,
    ): Pair<ThemeZoteroNoteRecord, Outcome> =
        if (over == null || current == null) {
            val (key, version) = writer.createThemeNote(html)
            ThemeZoteroNoteRecord(key, version) to Outcome.CREATED
        } else if (over.version != null && over.version != current) {
            // 缓存版本已落后 → 更新必冲突，省去这次请求，按冲突处置
            val (key, version) = writer.createThemeNote(html)
            ThemeZoteroNoteRecord(key, version) to Outcome.CREATED_BESIDE_EDITED
        } else {
            try {
                // A null cached version counts as matching, so the update is tried with current as
                // the expected version.
                val nextVersion = writer.updateThemeNote(over.key, html, current)
                ThemeZoteroNoteRecord(over.key, nextVersion) to Outcome.UPDATED
            } catch (_: ZoteroConflictException) {
                // The writer rejected the update as conflicting, so the edited note in Zotero
                // stays as it is and a separate note is created.
                val (key, version) = writer.createThemeNote(html)
                ThemeZoteroNoteRecord(key, version) to Outcome.CREATED_BESIDE_EDITED
            }
        }
}
