package com.bradania.zotero.course

/** Course-core step identifiers, stable on disk. [pass] groups steps into three passes. */
enum class CourseStep(val wire: String, val pass: Int) {
    /**
     * Wire strings are stored on disk, so renaming one orphans saved data; entry order also sets
     * the order inside each pass.
     */
    TITLE("title", 1),
    ABSTRACT("abstract", 1),
    FIGURES("figures", 1),
    CONCLUSION("conclusion", 1),
    SUMMARY("summary", 1),
    FIGURE_LINKS("figureLinks", 2),
    FIVE_ITEMS("fiveItems", 2),
    METHODS("methods", 3);

    companion object {
        /**
         * Unknown or null wire gives null.
         */
        fun fromWire(wire: String?): CourseStep? = entries.firstOrNull { it.wire == wire }

        /** Steps grouped by pass. */
        val byPass: Map<String, List<CourseStep>> = mapOf(
            "pass1" to entries.filter { it.pass == 1 },
            "pass2" to entries.filter { it.pass == 2 },
            "pass3" to entries.filter { it.pass == 3 },
        )
    }
}
