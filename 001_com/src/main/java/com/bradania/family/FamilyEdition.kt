/*
 * Lists the three editions with their ids and fixes which one this build is.
 */
package com.bradania.family

/**
 * The apps of the Bradania family that share a family folder: this Mendeley edition and the
 * LaTeX and Check companions. [id] is the name each one goes by in the shared folder and the
 * catalog; [androidPackage] is its Android application id.
 */
enum class FamilyEdition(val id: String, val androidPackage: String) {
    MENDELEY("mendeley", "com.bradania.mendeley"),
    LATEX("latex", "com.bradania.latex"),
    CHECK("check", "com.bradania.check");

    /**
     * Both values are constants: currentId is always "mendeley" and sellsFamilyPrice is always
     * true.
     */
    companion object {
        /** The id of the edition this program is. */
        val currentId: String get() = MENDELEY.id

        /** Whether this edition sells the family price (a reference-manager edition does). */
        val sellsFamilyPrice: Boolean get() = true
    }
}
