/*
 * Routes every logging call through one private println, which first hands the entry to the
 * optional sink, then drops it below minPriority or writes a letter-prefixed line and any stack
 * trace to System.err. isLoggable reads a per-tag log.tag.<tag> system property and is not
 * consulted by the logging methods.
 */
package android.util

// Host logger standing in for `android.util.Log`.
//
// Every entry is handed to [sink] when one is installed. Independently of the sink,
// entries at or above [minPriority] (DEBUG by default) are printed to `System.err`.
object Log {
    const val VERBOSE: Int = 2
    const val DEBUG: Int = 3
    const val INFO: Int = 4
    const val WARN: Int = 5
    const val ERROR: Int = 6
    const val ASSERT: Int = 7

        /**
         * Read once per entry; being volatile, a sink set on another thread is seen by later
         * calls.
         */
        @Volatile var sink: ((Int, String, String, Throwable?) -> Unit)? = null

    @Volatile var minPriority: Int = DEBUG

    @JvmStatic
    fun v(tag: String, msg: String): Int = println(VERBOSE, tag, msg, null)

    @JvmStatic
    fun d(tag: String, msg: String): Int = println(DEBUG, tag, msg, null)

    @JvmStatic
    fun d(tag: String, msg: String, tr: Throwable?): Int = println(DEBUG, tag, msg, tr)

    @JvmStatic
    fun i(tag: String, msg: String): Int = println(INFO, tag, msg, null)

    @JvmStatic
    fun i(tag: String, msg: String, tr: Throwable?): Int = println(INFO, tag, msg, tr)

    @JvmStatic
    fun w(tag: String, msg: String): Int = println(WARN, tag, msg, null)

    @JvmStatic
    fun w(tag: String, msg: String, tr: Throwable?): Int = println(WARN, tag, msg, tr)

    @JvmStatic
    fun w(tag: String, tr: Throwable?): Int = println(WARN, tag, "", tr)

    @JvmStatic
    fun e(tag: String, msg: String): Int = println(ERROR, tag, msg, null)

    @JvmStatic
    fun e(tag: String, msg: String, tr: Throwable?): Int = println(ERROR, tag, msg, tr)

    @JvmStatic
    fun isLoggable(tag: String, level: Int): Boolean {
        val prop = System.getProperty("log.tag.$tag")
        if (prop != null) {
            // Only the first non-blank character counts, in any case, so "debug" passes DEBUG and
            // above. A blank value gives null and falls to the INFO default, and 'S' rejects all
            // the defined levels.
            val c = prop.trim().uppercase().firstOrNull()
            val min = when (c) {
                'V' -> VERBOSE
                'D' -> DEBUG
                'I' -> INFO
                'W' -> WARN
                'E' -> ERROR
                'A' -> ASSERT
                'S' -> Int.MAX_VALUE
                else -> INFO
            }
            return level >= min
        }
        // no property: allow INFO and above.
        return level >= INFO
    }

    private fun println(priority: Int, tag: String, msg: String, tr: Throwable?): Int {
        // An installed sink sees every entry, before the priority gate.
        sink?.let {
            it(priority, tag, msg, tr)
        }
        // Returns 0 for a dropped entry and the message length otherwise; a printed "hi" gives 2.
        if (priority < minPriority) return 0
        // ASSERT has no letter of its own and prints as '?', like any unlisted priority.
        val letter =
            when (priority) {
                VERBOSE -> 'V'
                DEBUG -> 'D'
                INFO -> 'I'
                WARN -> 'W'
                ERROR -> 'E'
                else -> '?'
            }
        System.err.println("$letter/$tag: $msg")
        tr?.printStackTrace()
        return msg.length
    }
}
