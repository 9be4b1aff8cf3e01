package com.bradania.mendeley.family.check

import com.bradania.family.CheckLayout
import com.bradania.family.CheckPaperText
import com.bradania.family.CheckTextAnswer
import com.bradania.family.CheckTextRequest
import com.bradania.family.PaperRef
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant

/**
 * The shared family folder from the text's side: requests, answers and published paper text.
 * A published text matches only its exact `(ref, contentSha1)`.
 */
object CheckTextFiles {

    fun requestsFolder(root: File): File = File(root, "text/requests")

    fun requestFile(id: String, root: File): File = File(requestsFolder(root), "$id.json")

    fun editionFolder(edition: String, root: File): File = File(root, CheckLayout.editionFolder(edition))

    fun answersFolder(edition: String, root: File): File = File(editionFolder(edition, root), "answers")

    fun answerFile(edition: String, request: String, root: File): File = File(root, CheckLayout.answer(edition, request))

    fun textFile(edition: String, file: String, root: File): File = File(editionFolder(edition, root), file)

    // MARK: - Requests

    /** All fresh, decodable requests, in arrival order. Sweeps local expiry/corruption as it reads. */
    fun requests(root: File, now: Instant = Instant.now()): List<CheckTextRequest> {
        // Hidden files and files without ".json" are never read or deleted here. A missing folder
        // yields no requests.
        val files = requestsFolder(root).listFiles { f -> f.isFile && f.name.endsWith(".json") && !f.name.startsWith(".") }
            ?: emptyArray()
        val live = mutableListOf<CheckTextRequest>()
        for (file in files) {
            // A read or decode failure makes the request count as corrupt; it is not thrown.
            val request = runCatching { CheckTextRequest.decode(file.readText()) }.getOrNull()
            if (request != null) {
                // An expired request is deleted however recently its file changed.
                if (request.hasExpired(now)) file.delete() else live += request
            } else if (Duration.between(Instant.ofEpochMilli(file.lastModified()), now) > CheckLayout.REQUEST_LIFETIME) {
                // Corrupt and old: it can never resolve.
                file.delete()
            }
        }
        return live.sorted()
    }

    /** The live requests, in arrival order. */
    fun live(requests: List<CheckTextRequest>, now: Instant = Instant.now()) = requests.filter { !it.hasExpired(now) }.sorted()

    /**
     * The id breaks ties between equal createdAt values, so the order is the same on every read.
     */
    private fun List<CheckTextRequest>.sorted() = sortedWith(compareBy({ it.createdAt }, { it.id }))

    // MARK: - Answers

    fun answer(edition: String, request: String, root: File): CheckTextAnswer? {
        // Ids that fail the check never become a file path and simply produce no answer.
        if (!CheckTextRequest.isId(request)) return null
        val file = answerFile(edition, request, root)
        if (!file.isFile) return null
        return runCatching { CheckTextAnswer.decode(file.readText()) }.getOrNull()
    }

    fun writeAnswer(answer: CheckTextAnswer, root: File) {
        val file = answerFile(answer.edition, answer.request, root)
        write(file, answer.encode().toByteArray(Charsets.UTF_8))
    }

    // MARK: - Published text

    /** The published text, if it exists for exactly this `(ref, sha1)`. */
    fun currentText(edition: String, ref: PaperRef, contentSha1: String, root: File): File? {
        val file = textFile(edition, CheckLayout.paperText(ref), root)
        if (!file.isFile) return null
        val text = runCatching { CheckPaperText.decode(file.readText()) }.getOrNull() ?: return null
        // A file written for another ref or another content digest counts as absent.
        return file.takeIf { text.ref == ref && text.contentSha1 == contentSha1 }
    }

    /** Publishes one paper's text (atomically). Returns the family path it went to. */
    fun writeText(bytes: ByteArray, ref: PaperRef, edition: String, root: File): String {
        val file = CheckLayout.paperText(ref)
        write(textFile(edition, file, root), bytes)
        return file
    }

    /** Sets the file's modification time to [now], so [sweep] counts it as fresh. */
    fun touch(file: File, now: Instant = Instant.now()) {
        // The result of setLastModified is ignored, so a failed touch leaves the old time in
        // place.
        file.setLastModified(now.toEpochMilli())
    }

    // MARK: - Sweep

    /**
     * Removes whatever no longer earns its keep, for one edition: answers for requests that are
     * no longer live or too old, text that is stale or not kept, and then the oldest text until
     * the rest fits [maxBytes].
     */
    fun sweep(edition: String, liveRequests: Set<String>, root: File, now: Instant = Instant.now(), maxBytes: Long = 268_435_456L, keeps: (String) -> Boolean = { true }): Swept {
        var answers = 0
        var texts = 0

        // Answers for requests nobody asks any more.
        for (file in answersFolder(edition, root).listFiles().orEmpty()) {
            if (file.name.startsWith(".")) continue
            val id = file.name.removeSuffix(".json")
            val staleRequest = Duration.between(Instant.ofEpochMilli(file.lastModified()), now) > CheckLayout.REQUEST_LIFETIME
            // The answer id is the file name without ".json". An entry is removed either when its
            // request is no longer live or when it is older than the request lifetime, even if the
            // request is still live.
            if ((id !in liveRequests || staleRequest) && file.deleteRecursively()) answers++
        }

        // Text that is stale or no longer kept.
        val sidebars = File(editionFolder(edition, root), "papers")
        val untouched = mutableListOf<File>()

        for (library in sidebars.listFiles().orEmpty()) {
            if (!library.isDirectory) {
                // Stray files directly under "papers" are always deleted.
                library.delete() // text is filed inside library folders
                continue
            }
            for (file in library.listFiles().orEmpty()) {
                if (file.name.startsWith(".")) continue
                val relative = "papers/${library.name}/${file.name}"
                val old = Duration.between(Instant.ofEpochMilli(file.lastModified()), now) > CheckLayout.TEXT_LIFETIME
                when {
                    // Non-files inside a library folder are removed along with stale or unkept
                    // text.
                    !file.isFile || old || !keeps(relative) -> {
                        if (file.deleteRecursively()) texts++
                    }

                    else -> untouched += file
                }
            }
            // This removes the library folder once sweeping has emptied it. It also runs when the
            // listing returns null.
            library.takeIf { it.listFiles().isNullOrEmpty() }?.delete()
        }

        // The size cap: the oldest first.
        var total = untouched.sumOf { it.length() }
        // Files are removed oldest first by modification time, which touch refreshes. Example: 300
        // MiB of text against the default cap of 268435456 bytes (256 MiB) deletes the oldest
        // files until at most 256 MiB remains.
        for (file in untouched.sortedBy { it.lastModified() }) {
            // The loop stops once the total fits the cap. Files that fail to delete still count
            // toward the total.
            if (total <= maxBytes) break
            val size = file.length()
            // The size is read before deleting, because a deleted file reports a length of 0.
            if (file.delete()) {
                total -= size
                texts++
            }
        }
        return Swept(answers, texts)
    }

    data class Swept(val answers: Int = 0, val texts: Int = 0)

    // MARK: - Ownership

    const val OWNER_MARK = ".owner"

    /**
     * Keeps this edition's folder for [owner] only. The folder is marked with a digest of the
     * owner; a mark of another owner clears the whole edition folder before the new mark is written.
     */
    fun keepFor(owner: String?, edition: String, root: File) {
        val folder = editionFolder(edition, root)
        val mark = File(folder, OWNER_MARK)
        // A null owner and an empty owner produce the same digest, so they count as the same
        // owner.
        val digest = sha256(owner ?: "")
        val was = if (mark.isFile) runCatching { mark.readText().trim() }.getOrNull() else null
        if (was == digest) return
        // With no readable mark, nothing is cleared and the current owner takes over the folder as
        // it is. Only a mark holding a different digest wipes the edition.
        if (was != null) removeAll(edition, root) // collapses only a previous owner's edition
        // A failed mark write is ignored. The next call then finds no mark, so it adopts the
        // folder rather than clearing it.
        runCatching { write(mark, digest.toByteArray(Charsets.UTF_8)) }
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Removes one edition's folder in full. */
    fun removeAll(edition: String, root: File) {
        editionFolder(edition, root).deleteRecursively()
    }

    private fun write(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // A failed atomic write throws IllegalStateException with the file name.
        if (!AtomicFiles.write(file, bytes)) error("not written: ${file.name}")
    }
}
