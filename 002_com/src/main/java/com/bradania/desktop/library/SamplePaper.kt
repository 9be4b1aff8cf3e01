/*
 * Finds, identifies and installs the sample PDF that ships as a classpath resource. documentId
 * hashes the resource bytes once, lazily, into the same kind of local id a user's own local paper
 * gets, and isSample compares papers against it. install copies the bytes into the active
 * profile's local folder under that hash and returns an OpenPaper pointing at the copy. bytes
 * reads the resource again on every call, so install and the lazy id each read it separately.
 */
package com.bradania.desktop.library

import android.content.Context
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.LocalPapers
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The sample paper bundled as a resource. It is installed as an ordinary local paper, and its
 * document id is the local id derived from the hash of the shipped bytes.
 */
internal object SamplePaper {

    /**
     * Classpath-absolute path, so the resource is looked up from the root rather than relative to
     * this package.
     */
    const val RESOURCE = "/sample/bert-v1.pdf"

    /** Whether the sample resource ships with this build. */
    val isBundled: Boolean
        get() = SamplePaper::class.java.getResource(RESOURCE) != null

    /** The sample's document id once the bytes are readable; null otherwise. */
    val documentId: String? by lazy {
        // The prefix matches the id install builds, so isSample also holds for a paper opened from
        // the installed copy.
        hash()?.let { "local:$it" }
    }

    fun isSample(paper: OpenPaper): Boolean {
        val id = documentId
        // A build without the resource has a null id, so no paper is ever the sample.
        return id != null && id == paper.documentId
    }

    /**
     * This backs the lazy documentId, which caches its result for the process, including a null
     * when the resource is absent.
     */
    private fun hash(): String? = bytes()?.let(::hash)

    /** The same hash an ordinary local paper gets, so the sample's id is an ordinary local id. */
    internal fun hash(bytes: ByteArray): String = LocalPapers.hashOf(bytes)

    /**
     * Reads the whole resource into memory on each call; null when the resource is absent.
     */
    internal fun bytes(): ByteArray? =
        SamplePaper::class.java.getResourceAsStream(RESOURCE)?.use { it.readBytes() }

    /**
     * The on-disk copy the reader opens. Idempotent - the file lands under a name carrying its
     * own hash, so a later launch reuses the copy.
     *
     * Returns null when the sample never shipped or its copy can't be written.
     */
    suspend fun install(context: Context): OpenPaper? = withContext(Dispatchers.IO) {
        val bytes = bytes() ?: return@withContext null
        val key = hash(bytes)
        // The folder belongs to whichever profile is active at call time, so each profile that
        // installs the sample gets its own copy.
        val dir = File(AccountStore.filesDir(context, AccountStore.activeIdOrAnonymous), "local")
        dir.mkdirs()
        val file = File(dir, "$key.pdf")
        // An existing file is reused without rewriting, because its name already carries the hash
        // of these bytes.
        if (!file.isFile && !AtomicFiles.write(file, bytes)) return@withContext null
        // The documentId is built the same way as the lazy one, so isSample recognises the
        // returned paper.
        OpenPaper(
            documentId = "local:$key",
            title = LocalPapers.all(context)[key] ?: Strings["sample.title"].also {
                // A title already stored for this key is reused. Otherwise the current localized
                // sample title is saved, so a later language change does not change the paper's
                // title.
                LocalPapers.remember(context, key, it)
            },
            file = file,
            fileId = "local-$key",
            filehash = null,
            groupId = null,
        )
    }
}
