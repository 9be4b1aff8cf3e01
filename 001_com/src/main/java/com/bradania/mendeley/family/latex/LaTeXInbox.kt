package com.bradania.mendeley.family.latex

import com.bradania.family.InboxItem
import com.bradania.family.Paper
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID

/**
 * Assembles the [Paper]s and [InboxItem]s handed to the shared Inbox family.
 */
object LaTeXInbox {

    /** What happened to one send. */
    enum class Outcome {
        /**
         * The item was delivered.
         */
        SENT,
        /**
         * The send has not yet completed.
         */
        WAITING,
        /**
         * The receiving app is not present.
         */
        NOT_INSTALLED,
        /**
         * The send was attempted and did not succeed.
         */
        FAILED,
    }

    /** Letters, digits and hyphens, one to 64 of them. */
    private val ITEM_ID = Regex("[A-Za-z0-9-]{1,64}")

    /** Whether [id] has the shape of an inbox item id. */
    fun isItemId(id: String): Boolean = id.matches(ITEM_ID)

    /** The catalogue paper for [entry], cited under the key [keys] already gives it or, failing that, under a
     *  fresh key that none of [keys] uses. The inbox copy carries no collections. */
    fun paper(
        entry: LaTeXCatalogue.Entry, made: LaTeXCatalogue.Made, keys: Map<LaTeXCatalogue.PaperKey, String>,
    ): Paper {
        // An existing key always wins; a fresh key is only made when this entry has none, and it
        // must avoid every key already assigned.
        val key = keys[entry.key] ?: LaTeXCiteKeys.outside(made.key, made.keySource, keys.values.toHashSet())
        return LaTeXCatalogue.paper(entry, made, key).copy(collections = emptyList())
    }

    /** Builds the item for one send: a quote when [text] has content, a cite otherwise. */
    fun item(
        paper: Paper, text: String?, pageLabel: String?,
        id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT),
        now: Instant = Instant.now(), link: String? = null,
    ): InboxItem {
        // Whitespace-only text counts as no text, so it yields a cite, never an empty quote.
        val excerpt = text?.trim()?.takeIf { it.isNotEmpty() }
        // The page label is kept untrimmed; only a blank label is dropped.
        val page = pageLabel?.takeIf { !it.isBlank() }
        // Kind, excerpt and link all hinge on the same excerpt check, so a quote always has a
        // non-null excerpt and a cite never has one.
        return InboxItem(
            id = id,
            // Stored at second precision.
            created = now.truncatedTo(ChronoUnit.SECONDS),
            kind = if (excerpt == null) InboxItem.Kind.CITE else InboxItem.Kind.QUOTE,
            paper = paper,
            excerpt = excerpt,
            pageLabel = page,
            // Only a quote carries a link; a cite carries none.
            link = if (excerpt == null) null else link?.takeIf { !it.isBlank() },
        )
    }
}
