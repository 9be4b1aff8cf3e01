package com.bradania.mendeley.paperadd

import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.MendeleyAuthException
import com.bradania.mendeley.mendeley.MendeleyClient.RemoteDocument
import com.bradania.mendeley.observability.DiagnosticLog
import com.bradania.mendeley.rename.TitleSimilarity
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The core of Scout-Add: what counts as the same paper, which records are
 * used, and what gets written.
 */
object ScoutAdd {
    /**
     * What Scout-Add can say about one identifier: what happened, or why it stopped.
     */
    sealed interface Result<out T> {
        data class Done<out T>(val value: T) : Result<T>
        data class Refused(val failure: Failure) : Result<Nothing>
    }

    /**
     * The one reason a Scout-Add stopped short.
     */
    enum class Failure(val messageKey: String) {
        SIGNED_OUT("scoutadd.error.signedout"),
        OFFLINE("scoutadd.error.offline"),

        /** The online lookup is switched off. */
        LOOKUP_OFF("scoutadd.error.lookupoff"),

        /** Nothing was found for the identifier. */
        NOT_FOUND("scoutadd.error.notfound"),

        /** Something else; a code, never content. */
        FAILED("scoutadd.error.failed");

        companion object {
            /**
             * Order matters: a MendeleyAuthException is also caught as a MendeleyApiException in
             * add, so it has to be matched before the generic API branch.
             */
            fun from(error: Throwable): Failure = when {
                error is MendeleyAuthException -> SIGNED_OUT
                error is MendeleyApiException ->
                    if (error.code == 401) SIGNED_OUT else FAILED
                error is UnknownHostException -> OFFLINE
                error is SocketException -> OFFLINE
                // SocketTimeoutException is not a SocketException, so it needs its own branch to
                // count as offline.
                error is SocketTimeoutException -> OFFLINE
                else -> FAILED
            }
        }
    }

    private val ARXIV_VERSION = Regex("""v[0-9]+$""")
    private const val LOG = "scout"

    /** A DOI, trimmed, without any resolver prefix, lowercase. */
    fun normalizedDoi(raw: String?): String? {
        raw ?: return null
        var value = raw.trim().lowercase()
        if (value.isEmpty()) return null
        // "https://doi.org/10.…" → "10.…"; the scheme is noise, the DOI is not.
        val start = value.indexOf("10.")
        if (start >= 0) value = value.substring(start)
        return value.ifEmpty { null }
    }

    /** An arXiv identifier, bare, lowercase, without version or prefix. */
    fun normalizedArxiv(raw: String?): String? {
        raw ?: return null
        var value = raw.trim().lowercase()
        if (value.isEmpty()) return null
        if (value.startsWith("arxiv:")) value = value.removePrefix("arxiv:").trim()
        // Only a trailing version is stripped, so "arXiv:2401.00001v2" becomes "2401.00001".
        value = ARXIV_VERSION.replace(value, "")
        // An identifier either is all digits or carries a dot (2401.00001,
        // cs.ai/0112059); anything else is not an identifier at all.
        if (value.all { it.isDigit() }.not() && !value.contains('.')) return null
        // A non-null result is trimmed, lowercase and has no version suffix.
        return value.ifEmpty { null }
    }

    /**
     * The local entry for this identifier, if there is one: same DOI, or same
     * arXiv id — also as carried in a DOI.
     */
    fun localMatch(
        doi: String?,
        arxiv: String?,
        local: List<RemoteDocument>,
    ): RemoteDocument? {
        val wantedDoi = normalizedDoi(doi)
        // An arXiv id carried inside a DOI still counts when no arXiv id was given.
        val wantedArxiv = normalizedArxiv(arxiv) ?: ScoutAddRequest.arxivOfDoi(wantedDoi)

        // A DOI match anywhere in the list wins over an arXiv match, even one that comes earlier.
        if (wantedDoi != null) {
            local.firstOrNull { normalizedDoi(it.doi) == wantedDoi }?.let { return it }
        }
        if (wantedArxiv != null) {
            local.firstOrNull {
                // A local entry can match through its own arXiv field or through an arXiv id
                // carried in its DOI.
                normalizedArxiv(it.arxiv) == wantedArxiv ||
                    ScoutAddRequest.arxivOfDoi(normalizedDoi(it.doi)) == wantedArxiv
            }?.let { return it }
        }
        return null
    }

    /** The request itself, else the paper the lookup resolved it to. */
    fun localMatch(
        request: ScoutAddRequest,
        paper: ScoutPaper? = null,
        local: List<RemoteDocument>,
    ): RemoteDocument? = localMatch(request.doi, request.arxiv, local) ?: paper?.let {
        localMatch(it.doi, it.arxiv, local)
    }

    /** A local entry may be opened unless it is known to have no file. */
    fun openable(row: RemoteDocument): Boolean {
        // A null fileAttached means unknown, and unknown counts as openable.
        return row.fileAttached != false
    }

    /** The closest local entry by title, if it is close enough to name. */
    fun similar(title: String, local: List<RemoteDocument>): RemoteDocument? {
        val needle = TitleSimilarity.normalize(title)
        // Titles under 4 normalized characters are too short to name a match, so they never get
        // one.
        if (needle.length < 4) return null
        return local
            .map { it to TitleSimilarity.score(needle, TitleSimilarity.normalize(it.title)) }
            .filter { (_, score) -> score >= 0.86 }
            .maxByOrNull { it.second }
            ?.first
    }

    /**
     * Resolve an identifier to a paper the user may confirm.
     *
     * Only a DOI or arXiv id is sent — never a title.
     *
     * The Mendeley catalog is tried first; the open scholarly endpoints only
     * run when the user has switched the lookup on.
     */
    suspend fun lookup(
        request: ScoutAddRequest,
        api: ScoutAddApi,
        networkLookup: Boolean,
    ): Result<ScoutPaper> {
        val arxiv = request.arxiv
        try {
            val records = api.catalogDocuments(
                if (arxiv == null) request.doi else null,
                arxiv,
            )
            best(records, request)?.let { record ->
                ScoutPaper.fromCatalog(record, request)?.let { return Result.Done(it) }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the catch below cannot turn it into a lookup failure.
            throw error
        } catch (error: Exception) {
            // Apart from a sign-out or no connection, a catalog error falls
            // through to the open endpoints.
            val failure = Failure.from(error)
            // These two end the lookup here. Any other catalog error is only logged, and the
            // lookup carries on.
            if (failure == Failure.SIGNED_OUT || failure == Failure.OFFLINE) {
                return Result.Refused(failure)
            }
            // Only the exception's class name is logged, never its message or content.
            DiagnosticLog.recordFailure(LOG, "catalog lookup", error::class.simpleName.orEmpty())
        }

        // With the lookup switched off, a catalog miss or error ends here as LOOKUP_OFF.
        if (!networkLookup) return Result.Refused(Failure.LOOKUP_OFF)

        try {
            val paper = when {
                arxiv != null ->
                    api.arxivEntry(arxiv)?.let { ScoutPaper.fromArxiv(it, arxiv) }
                else ->
                    api.crossrefWork(request.doi)?.let { ScoutPaper.fromCrossref(it, request) }
            }
            return paper?.let { Result.Done(it) } ?: Result.Refused(Failure.NOT_FOUND)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            DiagnosticLog.recordFailure(LOG, "online lookup", error::class.simpleName.orEmpty())
            return Result.Refused(
                if (Failure.from(error) == Failure.OFFLINE) Failure.NOT_FOUND else Failure.FAILED,
            )
        }
    }

    /** The record that answers this request: the one for it, else the first. */
    fun best(records: List<JSONObject>, request: ScoutAddRequest): JSONObject? {
        val wantedDoi = request.doi
        val wantedArxiv = request.arxiv
        return records.firstOrNull { record ->
            val ids = record.optJSONObject("identifiers")
            normalizedDoi(ids?.opt("doi") as? String) == wantedDoi ||
                (wantedArxiv != null && normalizedArxiv(ids?.opt("arxiv") as? String) == wantedArxiv)
        } ?: records.firstOrNull()
    }

    /**
     * Add [paper] to the folder — unless the paper is already there, in which
     * case nothing is written and the existing entry is returned.
     */
    suspend fun add(
        paper: ScoutPaper,
        request: ScoutAddRequest,
        local: List<RemoteDocument>,
        api: ScoutAddApi,
    ): Result<Outcome> {
        // A paper already in the library is returned as it is, and nothing is sent.
        localMatch(request, paper, local)?.let { return Result.Done(Outcome.AlreadyThere(it)) }
        try {
            val created = try {
                api.createDocument(paper.createBody)
            } catch (error: MendeleyApiException) {
                // A plain 400 on a typed record is retried once as a generic
                // document entry.
                if (error.code != 400 || error is MendeleyAuthException || paper.type == "generic") {
                    throw error
                }
                DiagnosticLog.record(LOG, "add · ${paper.type} refused (400), sent as generic")
                // An error from this retry goes to the outer catch and becomes the refusal.
                api.createDocument(paper.copy(type = "generic").createBody)
            }
            return Result.Done(Outcome.Added(created))
        } catch (error: CancellationException) {
            // Never swallow cancellation.
            throw error
        } catch (error: Exception) {
            val failure = Failure.from(error)
            // Only the failure name is logged.
            DiagnosticLog.recordFailure(LOG, "add", failure.name.lowercase())
            return Result.Refused(failure)
        }
    }

    /** What an add did. */
    sealed interface Outcome {
        /** Newly filed. */
        data class Added(val row: RemoteDocument) : Outcome

        /** Already in the library; nothing was written. */
        data class AlreadyThere(val row: RemoteDocument) : Outcome
    }
}
