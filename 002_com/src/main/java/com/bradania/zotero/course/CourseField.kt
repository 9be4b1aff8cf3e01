package com.bradania.zotero.course

/**
 * Content field of a course lesson; [wire] is its serialized value.
 */
enum class CourseField(val wire: String) {
    /**
     * Each wire value matches the prefix of the lesson ids in CourseCatalog, for example "cs" in
     * "cs-chatgpt-jokes".
     */
    CS("cs"),
    MATH("math"),
    CHEM("chem"),
    ENG("eng"),
    BIO("bio"),
    MED("med"),
    PSY("psy"),
    ECON("econ"),
    SOC("soc"),
    HUM("hum"),
    JA("ja");

    companion object {
        /**
         * An unknown value or null gives null instead of throwing.
         */
        fun fromWire(wire: String?): CourseField? = entries.firstOrNull { it.wire == wire }
    }
}
