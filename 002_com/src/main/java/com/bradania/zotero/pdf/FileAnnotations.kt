package com.bradania.zotero.pdf

/**
 * Hides the file's own annotations while a page renders, and puts every
 * changed flag back afterwards.
 */
internal object FileAnnotations {

    /** `FPDF_ANNOT_FLAG_HIDDEN` — `fpdf_annot.h`. */
    const val FLAG_HIDDEN = 0x02 // 1 shl 1

    /** Link annotations are left alone. */
    const val SUBTYPE_LINK = 2

    /** Form widgets are left alone. */
    const val SUBTYPE_WIDGET = 20

    /** XFA form widgets are left alone. */
    const val SUBTYPE_XFA_WIDGET = 27

    /** Whether annotations of this subtype are hidden: every known subtype but links and widgets. */
    fun isGoverned(subtype: Int): Boolean =
        subtype >= 0 && subtype != SUBTYPE_LINK && subtype != SUBTYPE_WIDGET && subtype != SUBTYPE_XFA_WIDGET

    /**
     * The flag writes for hiding and for restoring, as flat
     * `[index, flags, index, flags, …]` pairs.
     */
    class Plan(val hide: IntArray, val restore: IntArray) {
        val isEmpty: Boolean get() = hide.isEmpty()
    }

    /**
     * Builds a [Plan] from [table], which is `[subtype, flags, subtype, flags, …]`
     * in annotation index order. A table of odd length gives an empty plan.
     */
    fun plan(table: IntArray): Plan {
        // An odd length means a malformed table, and nothing gets hidden.
        if (table.size % 2 != 0) return Plan(IntArray(0), IntArray(0))
        val hide = ArrayList<Int>()
        val restore = ArrayList<Int>()
        val count = table.size / 2
        var i = 0
        while (i < count) {
            val subtype = table[2 * i]
            val flags = table[2 * i + 1]
            // Negative flags are skipped; an annotation already hidden in the
            // file stays untouched both ways.
            if (isGoverned(subtype) && flags >= 0 && flags and FLAG_HIDDEN == 0) {
                // Restore keeps the original flags, so only the hidden bit is switched on and off.
                hide.add(i); hide.add(flags or FLAG_HIDDEN)
                restore.add(i); restore.add(flags)
            }
            i++
        }
        return Plan(hide.toIntArray(), restore.toIntArray())
    }

    /**
     * Runs [render]; when [hidden] is set, the governed annotations are hidden
     * first and their flags are restored afterwards, even if [render] throws.
     */
    inline fun <T> rendering(hidden: Boolean, read: () -> IntArray?, write: (IntArray) -> Unit, render: () -> T): T {
        // When there is nothing to read or nothing to hide, it renders without touching any flags.
        if (!hidden) return render()
        val plan = plan(read() ?: return render())
        if (plan.isEmpty) return render()
        write(plan.hide)
        try {
            return render()
        } finally {
            // It runs even if render throws, so the file's flags are never left changed.
            write(plan.restore)
        }
    }
}
