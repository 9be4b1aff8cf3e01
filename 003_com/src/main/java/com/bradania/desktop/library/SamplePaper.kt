package com.bradania.desktop.library

import android.content.Context
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.LocalPapers
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.util.AtomicFiles
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A sample paper bundled as a resource and installed as an ordinary local paper. */
object SamplePaper {
    const val RESOURCE = "/sample/bert-v1.pdf"

    /**
     * Null when the resource is missing; otherwise matches the id install gives, "local:" plus the
     * hash.
     */
    val documentId: String? by lazy { hash()?.let { "local:$it" } }

    /** False when the resource is not bundled. */
    val isBundled: Boolean
        get() = SamplePaper::class.java.getResource(RESOURCE) != null

    fun isSample(paper: OpenPaper): Boolean =
        documentId != null && documentId == paper.documentId

    private fun hash(): String? =
        bytes()?.let(::hash)

    /** First 24 hex digits of the SHA-256 of [bytes]. */
    private fun hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }.take(24)

    private fun bytes(): ByteArray? =
        SamplePaper::class.java.getResourceAsStream(RESOURCE)?.use { it.readBytes() }

    /** Copies the bundled paper into the account's local papers folder and returns it, or null
     *  if it is not bundled or could not be written. */
    suspend fun install(context: Context): OpenPaper? = withContext(Dispatchers.IO) {
        val bytes = bytes() ?: return@withContext null
        val key = hash(bytes)
        val local = java.io.File(
            AccountStore.filesDir(context, AccountStore.getActiveIdOrAnonymous()), "local")
        local.mkdirs()
        val file = java.io.File(local, "$key.pdf")
        // An existing file is kept, because the name comes from the content hash, so the same
        // bytes always give the same file.
        if (!file.isFile) {
            val tmp = java.io.File(local, "$key.pdf.tmp")
            tmp.writeBytes(bytes)
            // The write goes to a temporary file first and is then moved into place, so a failed
            // write never leaves a partial PDF under the final name.
            if (!AtomicFiles.replace(tmp, file)) { tmp.delete(); return@withContext null }
        }
        // A title already remembered for this key wins over the localized sample title.
        val title = LocalPapers.all(context)[key] ?: Strings.get("sample.title").also {
            LocalPapers.remember(context, key, it)
        }
        OpenPaper(documentId = "local:$key", title = title, file = file,
            cacheKey = "local-$key", catalogDoc = null,
            backend = null)
    }
}
