/*
 * Mirrors Android's key-value preferences: typed getters each take a fallback value, and every
 * change goes through an Editor from edit(), whose put, remove and clear calls return the Editor
 * so they chain.
 */
package android.content

/** Key-value preferences, in the Android shape the app's code uses. */
interface SharedPreferences {
    val all: Map<String, *>
    fun contains(key: String): Boolean
    fun getString(key: String, defValue: String?): String?
    fun getStringSet(key: String, defValues: Set<String>?): Set<String>?
    fun getInt(key: String, defValue: Int): Int
    fun getLong(key: String, defValue: Long): Long
    fun getFloat(key: String, defValue: Float): Float
    fun getBoolean(key: String, defValue: Boolean): Boolean
    /**
     * Values are never changed directly through this interface; callers write through the returned
     * Editor.
     */
    fun edit(): Editor

    interface Editor {
        fun putString(key: String, value: String?): Editor
        fun putStringSet(key: String, values: Set<String>?): Editor
        fun putInt(key: String, value: Int): Editor
        fun putLong(key: String, value: Long): Editor
        fun putFloat(key: String, value: Float): Editor
        fun putBoolean(key: String, value: Boolean): Editor
        fun remove(key: String): Editor
        fun clear(): Editor
        /**
         * Unlike apply, commit reports its outcome as a Boolean.
         */
        fun commit(): Boolean
        fun apply()
    }
}
