package com.bradania.zotero.reading.habit

import com.bradania.mendeley.ai.PaperCardField
/**
 * 计划的最小单位是一次阅读会话，不是论文。「找到X」每个字段一条。
 *
 * [wire] 是持久化用的稳定字符串，由 [of] 解析回单位；未知的 wire 值解析为 `null`。
 *
 * 阅读序（第 1 遍 → 图 → 找到X… → 第 3 遍）由 [all] 给出，[pass] 是各单位所属的遍数。
 */
sealed interface PlanUnit {
    val wire: String
        get() = when (this) {
            // These strings are persisted, so renaming any of them makes previously saved units
            // parse to null.
            Pass1 -> "pass1"
            Figures -> "figures"
            is Find -> "find.${this.field.key}"
            Pass3 -> "pass3"
        }

    /** 它所属的遍数：第 1 遍、第 2 遍（图与找到X）或第 3 遍。 */
    val pass: Int
        get() = when (this) {
            Pass1 -> 1
            // Figures and every Find share pass 2, so pass alone cannot order them; use the
            // position in all.
            Figures, is Find -> 2
            Pass3 -> 3
        }

    /** 第 1 遍：快速预览。 */
    data object Pass1 : PlanUnit

    /** 读懂论文里的图。 */
    data object Figures : PlanUnit

    /** 在论文里找到 [field] 这一个字段。每个字段各成一单位。 */
    data class Find(val field: PaperCardField) : PlanUnit

    /** 第 3 遍：精细理解。 */
    data object Pass3 : PlanUnit

    companion object {
        /** 完整计划的阅读序：预览 → 图 → 每字段一个 Find → 最后精细。 */
        val all: List<PlanUnit> = buildList {
            add(Pass1)
            add(Figures)
            // Find units follow PaperCardField.entries order, so reordering that enum reorders the
            // plan.
            PaperCardField.entries.forEach { add(Find(it)) }
            add(Pass3)
        }

        /** wire → 单位；`null` 或认不出的值 → `null`。 */
        fun of(wire: String?): PlanUnit? = when {
            wire == null -> null
            wire == "pass1" -> Pass1
            wire == "figures" -> Figures
            wire == "pass3" -> Pass3
            // Only an exact field key after the prefix matches; "find." with an unknown or empty
            // key yields null rather than throwing.
            wire.startsWith("find.") -> PaperCardField.entries
                .firstOrNull { it.key == wire.removePrefix("find.") }?.let(::Find)
            else -> null
        }
    }
}
