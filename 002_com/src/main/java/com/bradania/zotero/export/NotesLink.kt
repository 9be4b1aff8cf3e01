package com.bradania.zotero.export

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.util.percentEncode
import java.io.ByteArrayOutputStream

/**
 * The deep link a card's trailing "↗" points at: it reopens the PDF and page, with the
 * card selected. The widget and the reminder notification launch through this same link,
 * tagged with their source.
 */
object NotesLink {
    // The open action, and the two explicit surface tags a self-link carries: `widget` for
    // the home-screen widget, `reminder` for the notification. Exported notes carry no tag.
    const val ACTION = "open"
    const val WIDGET_VIA = "widget"
    const val REMINDER_VIA = "reminder"

    /** Per-edition URL scheme. */
    val SCHEME get() = BradaniaEdition.current.urlScheme

    /**
     * The link for one card, or null without a documentId. fileId, groupId and annotation
     * are optional; [via] tags a self-link's source.
     */
    fun url(
        documentId: String?,
        fileId: String?,
        groupId: String?,
        pageIndex: Int,
        annotation: String?,
        via: String? = null,
    ): String? {
        // A link with no document can't reopen anything, so null and empty both yield no link.
        if (documentId.isNullOrEmpty()) return null
        val query = buildList {
            add("doc=${enc(documentId)}")
            if (!fileId.isNullOrEmpty()) add("file=${enc(fileId)}")
            if (!groupId.isNullOrEmpty()) add("group=${enc(groupId)}")
            // Stored as one-based for readers: index 0 writes page=1, and a negative index is
            // clamped to page=1.
            add("page=${pageIndex.coerceAtLeast(0) + 1}")
            if (!annotation.isNullOrEmpty()) add("ann=${enc(annotation)}")
            if (!via.isNullOrEmpty()) add("via=${enc(via)}")
        }
        return "$SCHEME://$ACTION?${query.joinToString("&")}"
    }

    /** The "[↗](url)" suffix a trailing card line appends — empty without a document. */
    fun suffix(
        documentId: String?,
        fileId: String?,
        groupId: String?,
        pageIndex: Int,
        annotation: String?,
    ): String =
        url(documentId, fileId, groupId, pageIndex, annotation)?.let { " [↗]($it)" }.orEmpty()

    /**
     * Where a "↗" link points, or null when it isn't this edition's open link or names no
     * document. [Place.via] is set only when the link carries a source.
     */
    fun place(link: String): Place? {
        val trimmed = link.trim()
        val schemeEnd = trimmed.indexOf("://")
        if (schemeEnd < 0 || !trimmed.substring(0, schemeEnd).equals(SCHEME, ignoreCase = true)) return null
        val rest = trimmed.substring(schemeEnd + 3)
        // The action ends at the first '/', '?' or '#', or at the end of the string when none
        // occurs.
        val action = rest.substring(0, rest.indexOfAny(charArrayOf('/', '?', '#')).let { if (it < 0) rest.length else it })
        if (!action.equals(ACTION, ignoreCase = true)) return null
        val values = HashMap<String, String>()
        // The fragment is cut off before splitting; a name without '=' gets an empty value, which
        // nonEmpty then treats as absent.
        rest.substringAfter('?', "").substringBefore('#').split("&").forEach { pair ->
            val name = pair.substringBefore('=')
            // The first occurrence of a repeated name wins, so "doc=a&doc=b" gives "a".
            if (name.isNotEmpty() && name !in values) values[name] = decode(pair.substringAfter('=', ""))
        }
        // A link without a non-empty doc is not a place.
        val document = values.nonEmpty("doc") ?: return null
        return Place(
            documentId = document,
            fileId = values.nonEmpty("file"),
            groupId = values.nonEmpty("group"),
            page = (values.nonEmpty("page")?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1,
            remoteAnnotationId = values.nonEmpty("ann"),
            via = values.nonEmpty("via"),
        )
    }

    data class Place(
        val documentId: String,
        val fileId: String?,
        val groupId: String?,
        val page: Int,
        val remoteAnnotationId: String?,
        /** [WIDGET_VIA] or [REMINDER_VIA] for a self-link; null for an exported note. */
        val via: String? = null,
    ) {
        /** True for either app surface (widget / reminder) whose tap carries the `via` stamp. */
        val fromApp: Boolean get() = via == WIDGET_VIA || via == REMINDER_VIA
        /** True when a quiet home-screen widget launched this link. */
        val fromWidget: Boolean get() = via == WIDGET_VIA
        /** True when a scheduled reminder launched this link. */
        val fromReminder: Boolean get() = via == REMINDER_VIA
    }

    /**
     * Makes an empty value act like a missing one.
     */
    private fun HashMap<String, String>.nonEmpty(key: String) = this[key]?.takeIf(String::isNotEmpty)

    /**
     * Everything outside letters, digits and "-._~" is escaped, so '&', '=' and '#' in ids can't
     * break the query.
     */
    private fun enc(value: String): String = percentEncode(value, keep = "-._~")

    // Percent-decodes as UTF-8; a malformed escape leaves the value unchanged.
    private fun decode(value: String): String {
        if ('%' !in value) return value
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < value.length) {
            when (val c = value[i]) {
                '%' -> {
                    // A '%' near the end yields fewer than two characters, and the hex check below
                    // then returns the value unchanged.
                    val hex = value.substring(i + 1, (i + 3).coerceAtMost(value.length))
                    if (hex.length < 2 || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return value
                    out.write(hex.toInt(16))
                    i += 3
                }
                else -> {
                    // Unescaped characters are written as UTF-8 bytes so they mix with decoded
                    // escapes; "%C3%A9" and "é" both decode to "é".
                    out.write(c.toString().toByteArray(Charsets.UTF_8))
                    i++
                }
            }
        }
        return out.toString(Charsets.UTF_8.name())
    }
}
