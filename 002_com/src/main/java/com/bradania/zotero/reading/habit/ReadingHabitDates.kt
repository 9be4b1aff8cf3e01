/*
 * Formats a day as a short label pairing the weekday with month and day in locale order.
 */
package com.bradania.zotero.reading.habit

import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * 习惯相关日期的格式化。
 */
object ReadingHabitDates {
    /** 短日期：日/韩/中文用 月/日(周)，其他语言按本地短日期模式决定月日顺序，前面加星期。 */
    fun shortDate(day: LocalDay, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String {
        val d = day.toLocalDate()
        val dow = DateTimeFormatter.ofPattern("EEE", locale).format(d)
        val md = "${d.monthValue}/${d.dayOfMonth}"
        val dm = "${d.dayOfMonth}/${d.monthValue}"
        // East Asian languages get month/day followed by the weekday in parentheses; others put
        // the weekday first.
        return when (locale.language) {
            "ja", "ko", "zh" -> "$md($dow)"     // 东亚：月/日(周)
            else -> {
                // 按本地短日期模式定月日顺序：月在日前取 M/d，否则 d/M。
                val pattern = runCatching {
                    // Without a localized short pattern, M/d/y is assumed, so month comes first.
                    DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                        FormatStyle.SHORT, null, IsoChronology.INSTANCE, locale
                    )
                }.getOrDefault("M/d/y")
                // Month/day is used only when 'M' precedes the first 'd'; a missing letter or a
                // day-first pattern gives day/month.
                val m = pattern.indexOf('M')
                "$dow " + (if (m in 0 until pattern.indexOf('d')) md else dm)
            }
        }
    }

}
