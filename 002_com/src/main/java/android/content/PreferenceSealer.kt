/*
 * A two-way text transform for preference files: open turns what seal produced back, or gives
 * null.
 */
package android.content

/** Turns a preference file's text into its stored (sealed) form and back; open gives null for text it can't open. */
interface PreferenceSealer {
    fun seal(plain: String): String
    fun open(sealed: String): String?
}
