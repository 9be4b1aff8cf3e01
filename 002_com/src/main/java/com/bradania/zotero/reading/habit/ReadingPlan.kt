package com.bradania.zotero.reading.habit

/**
 * A committed promise to finish a reading: when it is due, the time the reminder pings (if
 * any), and a fixed spread of the remaining units across the days until the deadline.
 *
 * @param deadline the day the reading is promised to be finished by.
 * @param remindAt minutes after midnight the daily reminder fires, or `null` to leave it off.
 * @param days every day that carries reading, in date order.
 * @param madeAt epoch millis the plan was made.
 */
data class ReadingPlan(
    val deadline: LocalDay,
    val remindAt: Int?,
    val days: List<Day>,
    val madeAt: Long,
) {
    /**
     * One day of a plan; spread only builds days with at least one unit.
     */
    data class Day(
        val date: LocalDay,
        val units: List<PlanUnit>,
    )

    /**
     * 1200 minutes after midnight is 20:00.
     */
    companion object {
        /** The reminder time offered first, in minutes after midnight. */
        const val DEFAULT_REMIND_AT = 1200
    }
}
