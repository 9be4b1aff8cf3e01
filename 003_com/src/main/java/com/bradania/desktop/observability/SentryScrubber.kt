/*
 * Strips identifying detail from Sentry events and breadcrumbs before they are sent. scrub walks
 * each part of an event: it clears user, server name and most request fields outright, drops
 * extras whose keys look sensitive, and passes the remaining strings through redactText.
 * redactText runs a fixed chain of regex replacements and then masks local user names. Stack
 * frames and debug images go through profilePrefix instead, which shortens paths under a home
 * directory. Local names and home directories come from Env, read lazily once, and any public
 * method can take its own Env.
 */
package com.bradania.desktop.observability

import com.bradania.mendeley.ai.OwnKeyRedaction
import io.sentry.Breadcrumb
import io.sentry.SentryEvent
import java.io.File
import java.util.Collections
import java.util.Locale

/**
 * Scrubber for Sentry events and breadcrumbs.
 *
 * Removes or redacts user names, paths, e-mail addresses, DOIs, URL details
 * and request material before an event is reported.
 */
object SentryScrubber {
    /** Local user names and home directories used for redaction. */
    data class Env(val userNames: List<String>, val homeDirs: List<String>) {
        companion object {
            /**
             * Homes come from the property and two environment variables, minus null, blank and
             * duplicate values. Names also take the last segment of each home, so /home/alice adds
             * alice.
             */
            fun current(): Env {
                val homes = listOf(
                    System.getProperty("user.home"),
                    System.getenv("USERPROFILE"),
                    System.getenv("HOME"),
                ).filterNotNull().filter { it.isNotBlank() }.distinct()
                val names = (listOf(
                    System.getProperty("user.name"),
                    System.getenv("USERNAME"),
                    System.getenv("USER"),
                ).filterNotNull() + homes.map { File(it).name })
                    .filter { it.isNotBlank() }
                    .distinct()
                return Env(names, homes)
            }
        }
    }

    /**
     * Read once, on the first call that uses a default Env argument.
     */
    private val env by lazy { Env.current() }

    /**
     * Each entry is matched as a substring of the lowercased key, so userEmail or documentId
     * removes the whole extra.
     */
    private val REDACTED_EXTRA_KEYS = listOf(
        "title",
        "path",
        "email",
        "token",
        "annotation",
        "document",
    )

    private val HTTP_DROPPED_KEYS = setOf(
        "http.query",
        "http.fragment",
        "query",
        "fragment",
    )

    /**
     * These user names are never masked by redactText, since they would hit ordinary words.
     */
    private val COMMON_NAMES = setOf(
        "user",
        "users",
        "admin",
        "administrator",
        "root",
        "owner",
        "guest",
        "test",
        "default",
        "public",
        "runner",
        "system",
        "home",
        "local",
    )

    private val FILE_URL = Regex("""file:(?://)?[^\s"'<>`]+""", RegexOption.IGNORE_CASE)
    /**
     * Groups are scheme, authority and everything after it, which redactText uses separately.
     */
    private val HTTP_URL = Regex("""(https?)://([^/\s?#"'<>`]+)([^\s"'<>`]*)""", RegexOption.IGNORE_CASE)
    private val ORIGIN = Regex("""^\s*([A-Za-z][A-Za-z0-9+.-]*)://([^/\s?#]+)""")
    /**
     * The lookbehind stops a match inside a longer number: 110.1234/x is left alone.
     */
    private val DOI = Regex("""(?<![\p{L}\p{N}])10\.\d{4,9}/[^\s"'<>`]+""")
    private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}""")
    /**
     * Group 1 is the boundary before the path, either start of text or a delimiter. Group 2 is the
     * path root: an extended-length or plain drive, a UNC share, ~/ or a listed Unix root followed
     * by a slash.
     */
    private val PATH_START =
        Regex("""(^|[\s"'`(\[{=:,;\u201c\u2018])(\\\\\?\\[A-Za-z]:[\\/]|[A-Za-z]:[\\/]|\\\\[^\\\s]+\\|~[\\/]|/(?:Users|home|var|private|tmp|Library|Volumes|Applications|System|opt|mnt|media|data|storage|sdcard|root|srv|run|usr|etc)(?=/))""")
    /**
     * Spaces are not terminators, so paths with spaces run on here and redactPaths trims them at
     * the last known extension.
     */
    private val PATH_TERMINATORS = setOf(
        '\n',
        '\r',
        '\t',
        '"',
        '\'',
        '`',
        '<',
        '>',
        '|',
        '\u201c',
        '\u201d',
        '\u2018',
        '\u2019',
    )

    private const val EXTENSIONS =
        "pdf|json|jsonl|md|txt|xml|zip|db|sqlite|sqlite3|wal|shm|png|jpg|jpeg|gif|webp|csv|tsv|bib|ris|docx|doc|odt|rtf|epub|html|htm|log|tmp|part|ink|dat|bin|dll|so|dylib|jar|kt|java|properties|lock|rectoly|bak|enc|key|cache|idx"
    private val KNOWN_EXTENSION = Regex("""\.(?:$EXTENSIONS)(?![\p{L}\p{N}])""", RegexOption.IGNORE_CASE)
    /**
     * Bare quoted file names with a known extension lose their name but keep the quotes and the
     * lowercased extension.
     */
    private val QUOTED_FILE = Regex(
        """(["'\u201c\u2018])([^"'\u201c\u201d\u2018\u2019<>\n]+)\.($EXTENSIONS)(["'\u201d\u2019])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Each pattern keeps its prefix and replaces the next segment: C:\Users\bob\x becomes
     * C:\Users\<user>\x.
     */
    private val PROFILE_PATTERNS = listOf(
        Regex("""^((?:\\\\\?\\)?[A-Za-z]:[\\/](?:Users|Documents and Settings)[\\/])[^\\/]+""", RegexOption.IGNORE_CASE) to "$1<user>",
        Regex("""^(/Users/)[^/]+""") to "$1<user>",
        Regex("""^(/home/)[^/]+""") to "$1<user>",
    )

    /** Scrub a whole event in place and return it. */
    fun scrub(event: SentryEvent, env: Env = this.env): SentryEvent {
        event.user = null
        event.serverName = null

        // Keys are copied first because removeExtra and setExtra change the map being walked.
        event.extras?.keys?.toList()?.forEach { key ->
            val k = key.lowercase()
            if (REDACTED_EXTRA_KEYS.any { k.contains(it) }) {
                event.removeExtra(key)
            } else {
                event.getExtra(key)?.let { event.setExtra(key, redactValue(it, env)) }
            }
        }

        event.message?.let { msg ->
            msg.formatted = msg.formatted?.let { redactText(it, env) }
            msg.message = msg.message?.let { redactText(it, env) }
            msg.params = msg.params?.map { redactText(it, env) }
        }

        event.exceptions?.forEach { ex ->
            ex.value = ex.value?.let { redactText(it, env) }
            scrubStack(ex.stacktrace, env)
        }

        event.threads?.forEach { thread -> scrubStack(thread.stacktrace, env) }

        event.debugMeta?.images?.forEach { image ->
            image.codeFile = image.codeFile?.let { profilePrefix(it, env) }
            image.debugFile = image.debugFile?.let { profilePrefix(it, env) }
        }

        event.breadcrumbs?.forEach { crumb -> scrubBreadcrumb(crumb, env) }

        // The URL is cut to its origin. Every other request part is cleared, not redacted.
        event.request?.let { req ->
            req.url = req.url?.let { origin(it) }
            req.queryString = null
            req.fragment = null
            req.cookies = null
            req.headers = null
            req.envs = null
            req.data = null
        }

        event.tags?.keys?.toList()?.forEach { key ->
            event.getTag(key)?.let { tag -> event.setTag(key, redactText(tag, env)) }
        }

        scrubContexts(event, env)
        return event
    }

    @Suppress("UNCHECKED_CAST")
    private fun scrubContexts(event: SentryEvent, env: Env) {
        val contexts = event.contexts
        // Only Map and String values are rewritten. Other context objects are left unchanged.
        Collections.list(contexts.keys()).forEach { key ->
            when (val value = contexts[key]) {
                is Map<*, *>,
                is String,
                -> contexts[key] = redactValue(value, env)
                else -> {}
            }
        }
    }

    private fun scrubStack(stack: io.sentry.protocol.SentryStackTrace?, env: Env) {
        stack?.frames?.forEach { frame -> scrubFrame(frame, env) }
    }

    private fun scrubFrame(frame: io.sentry.protocol.SentryStackFrame, env: Env) {
        frame.absPath = frame.absPath?.let { profilePrefix(it, env) }
        frame.filename = frame.filename?.let { profilePrefix(it, env) }
        frame.setPackage(frame.getPackage()?.let { profilePrefix(it, env) })
    }

    /**
     * Scrub a breadcrumb in place. For HTTP breadcrumbs, query and fragment data
     * are dropped and the url is reduced to its origin; other data is redacted.
     */
    fun scrubBreadcrumb(crumb: Breadcrumb, env: Env = this.env): Breadcrumb {
        crumb.message = crumb.message?.let { redactText(it, env) }
        // Either category or type marks a crumb as HTTP.
        val isHttp = crumb.category == "http" || crumb.type == "http"
        crumb.data.keys.toList().forEach { key ->
            val value = crumb.getData(key)
            if (isHttp && key in HTTP_DROPPED_KEYS) {
                crumb.removeData(key)
            } else if (isHttp && key == "url" && value is String) {
                crumb.setData(key, origin(value))
            } else if (value != null) {
                crumb.setData(key, redactValue(value, env))
            }
        }
        return crumb
    }

    fun redactText(text: String, env: Env = this.env): String {
        if (text.isEmpty()) return text
        // File URLs are replaced before HTTP URLs and paths, so a file: URL becomes one
        // placeholder plus its extension rather than being split.
        var result = OwnKeyRedaction.redactKeys(text)
        result = FILE_URL.replace(result) { "<path>${extensionOf(it.value)}" }
        result = HTTP_URL.replace(result) { m ->
            val host = m.groupValues[2].substringAfterLast('@')
            val tail = m.groupValues[3]
            m.groupValues[1] + "://" + host + if (tail.isEmpty()) "" else "/<redacted>"
        }
        result = EMAIL.replace(result, "<email>")
        result = DOI.replace(result, "<doi>")
        result = redactPaths(result)
        result = QUOTED_FILE.replace(result) { m ->
            m.groupValues[1] + "<" + " file>." + m.groupValues[3].lowercase() + m.groupValues[4]
        }

        // Longest names come first, so a name containing a shorter one is replaced whole. Names
        // under 3 characters are skipped. The boundary excludes letters, digits and underscore.
        env.userNames.distinct().sortedByDescending { it.length }.forEach { name ->
            if (name.length < 3 || name.lowercase() in COMMON_NAMES) return@forEach
            val regex = Regex("""(?<![\p{L}\p{N}_])${Regex.escape(name)}(?![\p{L}\p{N}_])""", RegexOption.IGNORE_CASE)
            result = regex.replace(result, "<user>")
        }
        return result
    }

    /**
     * Maps and lists are rebuilt with redacted values and unchanged keys. Other types pass
     * through.
     */
    private fun redactValue(value: Any?, env: Env): Any? =
        when (value) {
            is String -> redactText(value, env)
            is Map<*, *> -> value.mapValues { redactValue(it.value, env) }
            is List<*> -> value.map { redactValue(it, env) }
            else -> value
        }

    private fun redactPaths(text: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val m = PATH_START.find(text, i) ?: break
            // The boundary character in group 1 is copied through, so only the path itself is
            // replaced.
            val pathStart = m.range.first + m.groupValues[1].length
            out.append(text, i, pathStart)

            var pathEnd = pathStart
            while (pathEnd < text.length && text[pathEnd] !in PATH_TERMINATORS) pathEnd++
            val fragment = text.substring(pathStart, pathEnd)

            // The path ends after the last known extension, or else at the next terminator.
            val candidates = KNOWN_EXTENSION.findAll(fragment).toList()
            // For example, in C:\My Docs\a.pdf and more the fragment runs to the end of the text.
            // The last .pdf ends the path, giving <path>.pdf and more.
            val consumedEnd = candidates.lastOrNull()?.let { pathStart + it.range.last + 1 } ?: pathEnd
            out.append("<path>")
            out.append(extensionOf(text.substring(pathStart, consumedEnd)))
            // Scanning resumes after the consumed part, so later paths in the same text are also
            // found.
            i = consumedEnd
        }
        out.append(text, i, text.length)
        return out.toString()
    }

    private fun extensionOf(path: String): String {
        // The name is the segment after the last / or \. The extension must be 1 to 5 ASCII
        // letters or digits, so /x/a.TAR.GZ gives .gz, while a directory or file.backup1 gives an
        // empty string.
        val name = path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
        val ext = name.substringAfterLast('.', "")
        return if (ext.isNotEmpty() && ext.length <= 5 && ext.all { it.isLetterOrDigit() && it.code < 128 }) {
            ".${ext.lowercase()}"
        } else {
            ""
        }
    }

    fun origin(url: String): String {
        val m = ORIGIN.find(url) ?: return "<redacted>"
        return m.groupValues[1] + "://" + m.groupValues[2].substringAfterLast('@')
    }

    /** Replaces a known home directory with `~`, or else the user segment of a profile path. */
    fun profilePrefix(path: String, env: Env = this.env): String {
        // The longest home is tried first so nested homes match the most specific one. Homes
        // shorter than 3 characters, such as /, are skipped. Separators are normalised and case is
        // ignored only for the comparison.
        env.homeDirs.sortedByDescending { it.length }.forEach { home ->
            if (home.length < 3) return@forEach
            val normalized = home.replace('\\', '/').trimEnd('/')
            val actual = path.replace('\\', '/')
            if (actual.equals(normalized, ignoreCase = true) || actual.startsWith("$normalized/", ignoreCase = true)) {
                // The cut uses the original home length without trailing separators, so home
                // C:\Users\Ann and path C:\Users\Ann\p\a.kt give ~\p\a.kt.
                return "~" + path.substring(home.trimEnd('/', '\\').length)
            }
        }

        // Otherwise only the first matching profile pattern is applied, and only its first match.
        PROFILE_PATTERNS.forEach { (pattern, replacement) ->
            if (pattern.containsMatchIn(path)) return pattern.replaceFirst(path, replacement)
        }
        return path
    }
}
