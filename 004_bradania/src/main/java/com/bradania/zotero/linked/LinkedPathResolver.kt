package com.bradania.zotero.linked

import java.text.Normalizer

/**
 * Resolves a stored linked-attachment path against a base directory,
 * reached through a [DirectoryLister].
 *
 *  - `attachments:` paths are walked relative to the base first, then
 *    through the learned rules.
 *  - absolute paths (`/`, drive letter, UNC) go through the learned rules
 *    first, then through ever shorter trailing runs of their components;
 *    a suffix hit proposes the stripped prefix as a new rule.
 *
 * Every component is matched exactly, then after NFC, then after NFC plus
 * case folding.
 */
object LinkedPathResolver {

    const val PREFIX = "attachments:"

    data class Rule(val from: String, val to: String) {
        // Diagnostics only: lengths, never path content.
        override fun toString(): String = "Rule(${from.length}, ${to.length})"
    }

    enum class Via(val wire: String) { RELATIVE("relative"), LEARNED("learned"), SUFFIX("suffix") }

    enum class Failure(val wire: String) {
        NO_BASE("no_base"), INVALID("invalid"), UNSAFE("unsafe"), NOT_FOUND("not_found")
    }

    sealed class Resolution {
        /**
         * `learn` is non-null only for a suffix hit: the stripped prefix of
         * the stored path, proposed as a rule with an empty `to`.
         */
        class Found(val path: String, val via: Via, val learn: Rule?) : Resolution() {
            // State, never content: no path, no base, no rule bytes.
            override fun toString(): String = "Found(${via.wire}${if (learn != null) ", learns" else ""})"
        }
        class Failed(val failure: Failure) : Resolution() {
            override fun toString(): String = "Failed(${failure.wire})"
        }
    }

    /**
     * Try every strategy in order; `learned` is tried most specific first.
     */
    fun resolve(path: String, base: DirectoryLister?, learned: List<Rule>): Resolution {
        // A missing base is reported before the path is checked at all.
        if (base == null) return Resolution.Failed(Failure.NO_BASE)
        if (path.isEmpty()) return Resolution.Failed(Failure.INVALID)
        val tree = Walker(base)
        // The sort is stable, so rules whose `from` has the same length keep their given order.
        val rules = learned.sortedByDescending { it.from.length } // most specific first

        // install-relative
        if (path.startsWith(PREFIX)) {
            val relative = path.substring(PREFIX.length)
            // Rejected before any lookup, so a `..` or U+0000 never reaches the lister.
            if (isUnsafe(relative)) return Resolution.Failed(Failure.UNSAFE)
            val comps = components(relative).map { it.first }
            tree.walk(comps)?.let { return Resolution.Found(it, Via.RELATIVE, null) }
            // A learned rule may still match the raw stored path.
            return resolveViaLearned(rules, path, tree) ?: Resolution.Failed(Failure.NOT_FOUND)
        }

        // absolute
        if (rootLength(path) == null) return Resolution.Failed(Failure.INVALID)
        if (isUnsafe(path.substring(rootLength(path)!!))) return Resolution.Failed(Failure.UNSAFE)

        // learned
        resolveViaLearned(rules, path, tree)?.let { return it }

        // suffix: longest trailing run of components first; offsets are
        // shifted back to positions in the whole path.
        val comps = components(path.substring(rootLength(path)!!)).map { it.first to it.second + rootLength(path)!! }
        // Longest window first, so the proposed rule strips as few leading components as possible.
        for (k in comps.size downTo 1) {
            val window = comps.subList(comps.size - k, comps.size)
            tree.walk(window.map { it.first })?.let { located ->
                val rule = Rule(path.substring(0, window[0].second), "")
                return Resolution.Found(located, Via.SUFFIX, rule)
            }
        }
        return Resolution.Failed(Failure.NOT_FOUND)
    }

    /**
     * Given the stored path and the `/`-separated path the user located
     * under the base, peel matching trailing components (case-folded) in
     * lockstep. The unmatched head of the stored path becomes `from`, the
     * unmatched head of the located path becomes `to`. No common trailing
     * component → null.
     */
    fun locate(path: String, located: String): Rule? {
        val logical = if (path.startsWith(PREFIX)) {
            components(path.substring(PREFIX.length)).map { it.first to it.second + PREFIX.length }
        } else {
            components(path.substring(rootLength(path) ?: 0)).map { it.first to it.second + (rootLength(path) ?: 0) }
        }
        val located = located.split("/")
        var i = 0
        while (i < logical.size && i < located.size) {
            // Compared after NFC plus case folding, the loosest tier.
            if (fold(logical[logical.size - 1 - i].first) != fold(located[located.size - 1 - i])) break
            i++
        }
        if (i == 0) return null
        // This is the offset in the whole stored path of the first matched trailing component.
        val startAt = logical[logical.size - i].second
        // `to` is each unmatched located component followed by `/`: for located "sub/x.pdf"
        // matching only "x.pdf", `to` is "sub/".
        return Rule(path.substring(0, startAt),
            located.subList(0, located.size - i).joinToString("") { "$it/" })
    }

    /**
     * Maximal non-separator runs of `s` with their start offsets within `s`;
     * `.` components are dropped.
     */
    private fun components(s: String): List<Pair<String, Int>> =
        COMPONENT.findAll(s)
            .filter { it.value != "." }
            .map { it.value to it.range.first }
            .toList()
    private val COMPONENT = Regex("[^/\\\\]+")

    // Absolute roots: `/`, a drive letter like `C:\`, or a UNC `\\server\share\`.
    private val WIN_DRIVE = Regex("^[A-Za-z]:[\\\\/]")
    /**
     * Covers `\\server\share\` with its trailing separator, so `\\srv\share\` gives a root length
     * of 11.
     */
    private val UNC_ROOT = Regex("^\\\\\\\\[^\\\\/]+[\\\\/][^\\\\/]+[\\\\/]")

    private fun rootLength(path: String): Int? = when {
        path.startsWith("\\\\") -> UNC_ROOT.find(path)?.value?.length
        // A drive root such as `C:\` is always 3 chars.
        WIN_DRIVE.containsMatchIn(path) -> 3
        path.startsWith("/") -> 1
        else -> null
    }

    /** Drive-letter or UNC paths, whose prefixes compare case-insensitively. */
    private fun isWindowsStyle(path: String): Boolean =
        path.startsWith("\\\\") || WIN_DRIVE.containsMatchIn(path)

    /**
     * Unsafe: U+0000 anywhere, or a `..` component.
     */
    private fun isUnsafe(s: String): Boolean =
        s.contains('\u0000') || components(s).any { it.first == ".." }

    private class Walker(private val lister: DirectoryLister) {
        /**
         * Null entries record directories that could not be listed, so they are not asked for
         * again.
         */
        private val listings = HashMap<String, List<DirectoryLister.Child>?>()

        // Missing directories are cached as null too.
        private fun children(dir: String): List<DirectoryLister.Child>? {
            if (!listings.containsKey(dir)) {
                // The listing is sorted by code point so that `firstOrNull` picks the same entry
                // every time when several names share a key.
                listings[dir] = lister.list(dir)?.sortedWith(compareBy(LinkedPathResolver.CODE_POINT_ORDER) { it.name })
            }
            return listings[dir]
        }

        private fun match(dir: String, name: String): DirectoryLister.Child? {
            val children = children(dir) ?: return null
            // Tiers are tried in order, so an exact name wins over an NFC or case-folded one in
            // the same directory.
            for (key in LinkedPathResolver.KEYS) {
                val wanted = key(name)
                children.firstOrNull { key(it.name) == wanted }?.let { return it }
            }
            return null
        }

        /** Dir contents cached across the suffix walker's per-k restarts. */
        fun walk(components: List<String>): String? {
            // The base root is "", and matched names are joined with `/`, whatever separator the
            // stored path used.
            var current = ""
            var last: DirectoryLister.Child? = null
            for (component in components) {
                // A file matched before the last component cannot be descended into, so the walk
                // stops there.
                if (last?.isDirectory == false) return null
                last = match(current, component) ?: return null
                current = if (current.isEmpty()) last.name else "$current/${last.name}"
            }
            // Only a regular file counts as a hit; a path ending at a directory, or an empty
            // component list, gives null.
            return if (last?.isDirectory == false) current else null
        }
    }

    // Matching tiers, in order: exact, NFC, NFC plus case folding.
    private val KEYS: List<(String) -> String> = listOf({ it }, ::nfc, ::fold)
    private fun nfc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFC)
    private fun fold(s: String): String = nfc(s).lowercase()

    /** The first `count` code points of `s` (all of `s` if it is shorter). */
    private fun codePointPrefix(s: String, count: Int): String =
        s.substring(0, s.offsetByCodePoints(0, minOf(count, s.codePointCount(0, s.length))))

    /**
     * Orders strings by code point, not by UTF-16 char; on a common prefix
     * the shorter string comes first.
     */
    val CODE_POINT_ORDER = Comparator<String> { s1, s2 ->
        var i = 0
        var j = 0
        while (i < s1.length && j < s2.length) {
            val a = s1.codePointAt(i)
            val b = s2.codePointAt(j)
            if (a != b) return@Comparator a.compareTo(b)
            i += Character.charCount(a)
            j += Character.charCount(b)
        }
        (s1.length - i).compareTo(s2.length - j)
    }

    private fun resolveViaLearned(rules: List<Rule>, path: String, tree: Walker): Resolution.Found? {
        for (rule in rules) {
            // The prefix is measured in code points of `from`, but `head.length` is in chars, so
            // the suffix starts right after the matched prefix even when it holds surrogate pairs.
            val head = codePointPrefix(path, rule.from.codePointCount(0, rule.from.length))
            val prefixMatches =
                if (isWindowsStyle(rule.from)) head.lowercase() == rule.from.lowercase()
                else head == rule.from
            if (!prefixMatches) continue
            // The rest of the path after the matched prefix, walked under `to`.
            val suffixStart = head.length
            val suffix = components(path.substring(suffixStart)).map { it.first }
            val to = components(rule.to).map { it.first }
            // The walk runs from the base root; `to` components come first, then the rest of the
            // stored path.
            tree.walk(to + suffix)?.let { return Resolution.Found(it, Via.LEARNED, null) }
        }
        return null
    }
}
