package com.bradania.mendeley.translation

import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.mendeley.MendeleyClient
import java.io.File

/**
 * Async file transport for translation shares and requests on Mendeley.
 *
 * Owns all remote file naming/listing/download/upload/delete logic for one
 * document and target language. Share and requests files use separate name
 * prefixes, so each kind is listed and replaced independently.
 */
class MendeleyTranslationTransport(
    private val client: MendeleyClient,
    private val documentId: String,
    private val targetLanguage: String,
) {
    /** The merged remote share bytes and the files that carry them, fetched from one listing. */
    data class RemoteShare(
        val merged: ByteArray?,
        val files: List<MendeleyClient.RemoteFile>,
    )

    private suspend fun files(): List<MendeleyClient.RemoteFile> = client.files(documentId)

    /**
     * Fetch and merge every generation file into one share, oldest generation first.
     *
     * Returning the [files] list lets [pushShare] know which remotes to retire
     * after a successful upload.
     *
     * @param listed prefetched file list; fetched fresh if null.
     */
    suspend fun fetchShare(listed: List<MendeleyClient.RemoteFile>? = null): RemoteShare {
        val all = listed ?: files()
        val shares = all.filter { isShare(it.fileName, documentId, targetLanguage) }
            .sortedBy { generation(it.fileName, documentId, targetLanguage) }
        var merged: ByteArray? = null
        for (file in shares) {
            // Each download gets its own temp file, and finally deletes it even when a download
            // throws.
            val temp = File.createTempFile("translation", ".json")
            try {
                client.downloadFile(file.id, temp)
                val bytes = temp.readBytes()
                // A failed merge keeps what was merged so far.
                merged = if (merged == null) {
                    // The oldest generation seeds the merge unchanged. If there are no share
                    // files, merged stays null.
                    bytes
                } else {
                    // A null merge result keeps the bytes merged so far and drops the newer file's
                    // contribution.
                    BradaniaCore.translationShareMerge(merged, bytes) ?: merged
                }
            } finally {
                temp.delete()
            }
        }
        return RemoteShare(merged = merged, files = shares)
    }

    /**
     * Write the merged snapshot as a brand-new ULID-named file, then retire
     * the prior generations, keeping the newest [REMOTE_HISTORY_DEPTH] in total.
     *
     * Retiring is best-effort: a delete that fails leaves the file on the remote.
     * [existing] is expected to be the [RemoteShare.files] list from [fetchShare],
     * sorted oldest first.
     */
    suspend fun pushShare(file: ByteArray, existing: List<MendeleyClient.RemoteFile>) {
        val name = "${sharePrefix(documentId, targetLanguage)}.${BradaniaCore.ulid()}.bradania-translation.json"
        val uploaded = client.uploadFile(documentId, name, "application/json", file)
        // dropLast(1) keeps only the newest entry of existing; with the fresh upload that makes
        // REMOTE_HISTORY_DEPTH files in total. If existing is empty or has one entry, nothing is
        // deleted.
        for (old in existing.dropLast(REMOTE_HISTORY_DEPTH - 1)) {
            // Guards against deleting the new file if the remote hands back an id that is also in
            // existing.
            if (old.id != uploaded.id) {
                runCatching { client.deleteFile(old.id) }
            }
        }
    }

    /**
     * Fetch every readable requests file addressed to [targetLanguage].
     *
     * Files that fail to decode, or that address another language, are skipped.
     *
     * @param listed prefetched file list; fetched fresh if null.
     */
    suspend fun fetchRequests(
        listed: List<MendeleyClient.RemoteFile>? = null,
    ): List<TranslationShareRequests> {
        val all = listed ?: files()
        return all.filter { isRequests(it.fileName, documentId, targetLanguage) }
            .mapNotNull { file ->
                val temp = File.createTempFile("requests", ".json")
                try {
                    client.downloadFile(file.id, temp)
                    // A file whose decoded language differs is dropped even when its name matched.
                    // This can happen because names are compared after alnum, which removes
                    // separators.
                    TranslationShareRequests.decode(temp.readBytes())?.takeIf {
                        it.targetLanguage == targetLanguage
                    }
                } finally {
                    temp.delete()
                }
            }
    }

    /**
     * Replace this language's request file with this device's current want set.
     *
     * Each file is named `<requests prefix>.<device-tag>.bradania-translation-requests.json`
     * so devices can co-write. Failed deletes are best-effort and left on the remote.
     * When [wants] drops to zero (or [requests] is null), deletes all of this
     * device's prior files and returns.
     *
     * @param deviceTag this device's tag, embedded in the file name.
     * @param requests  encoded requests bytes, null when the set is empty.
     * @param wants     active want count; zero deletes without uploading anything.
     */
    suspend fun pushRequests(deviceTag: String, requests: ByteArray?, wants: Int) {
        val mineName = "${requestsPrefix(documentId, targetLanguage)}.$deviceTag.bradania-translation-requests.json"
        // This always lists fresh, because a prefetched list could miss files uploaded since it
        // was taken.
        val all = files()
        val mine = all.filter {
            isRequests(it.fileName, documentId, targetLanguage) &&
                alnum(it.fileName ?: "") == alnum(mineName)
        }
        if (wants > 0 && requests != null) {
            // The upload comes before the deletes, so a failed upload throws and leaves the
            // previous files in place.
            val uploaded = client.uploadFile(documentId, mineName, "application/json", requests)
            for (old in mine) {
                if (old.id != uploaded.id) {
                    runCatching { client.deleteFile(old.id) }
                }
            }
        } else {
            for (old in mine) {
                runCatching { client.deleteFile(old.id) }
            }
        }
    }

    companion object {
        /** How many newest share generations survive a push. */
        const val REMOTE_HISTORY_DEPTH = 2

        // -- file naming ---

        fun sharePrefix(documentId: String, targetLanguage: String) =
            "Bradania translation (do not delete) $documentId.$targetLanguage"

        fun requestsPrefix(documentId: String, targetLanguage: String) =
            "Bradania translation requests (do not delete) $documentId.$targetLanguage"

        /** Strip non-alphanumeric chars to survive Mendeley's occasional filename mangling. */
        private fun alnum(value: String) = value.filter { it.isLetterOrDigit() }

        fun isShare(name: String?, documentId: String, targetLanguage: String) = name?.let {
            val n = alnum(it)
            n.startsWith(alnum(sharePrefix(documentId, targetLanguage))) &&
                n.endsWith(alnum(".bradania-translation.json")) &&
                !n.contains(alnum("requests")) &&
                generation(it, documentId, targetLanguage).length == BradaniaCore.ulid().length
        } ?: false

        fun isRequests(name: String?, documentId: String, targetLanguage: String) = name?.let {
            val n = alnum(it)
            n.startsWith(alnum(requestsPrefix(documentId, targetLanguage))) &&
                n.endsWith(alnum(".bradania-translation-requests.json"))
        } ?: false

        /**
         * Languages among [codes] that have a requests file in [names].
         *
         * Longer codes claim their files first, so a code that is a prefix of
         * another doesn't take the other's files.
         */
        fun requestedLanguages(names: List<String?>, documentId: String, codes: List<String>): Set<String> {
            val out = LinkedHashSet<String>()
            val unclaimed = names.filterNotNull().toMutableList()
            // A code that is a prefix of another, such as "pt" and "pt-BR" which become "pt" and
            // "ptBR", would match the longer code's files too. Claiming them longest first
            // prevents that.
            for (code in codes.sortedByDescending { it.length }) {
                val mine = unclaimed.filter { isRequests(it, documentId, code) }
                if (mine.isNotEmpty()) {
                    out.add(code)
                    unclaimed.removeAll(mine)
                }
            }
            return out
        }

        fun generation(name: String?, documentId: String, targetLanguage: String): String {
            // A null or unmatched name yields "", which sorts before every real generation, so
            // such a file is merged first and yields to later ones.
            val n = name?.let { alnum(it) } ?: return ""
            val prefix = alnum(sharePrefix(documentId, targetLanguage))
            val suffix = alnum(".bradania-translation.json")
            if (!n.startsWith(prefix) || !n.endsWith(suffix)) return ""
            // Because names are compared after alnum, the generation is the ULID with its dots and
            // any other punctuation removed. Sorting these strings still follows upload order,
            // since ULIDs are alphanumeric and sort by time.
            return n.substring(prefix.length, n.length - suffix.length)
        }
    }
}
