package com.bradania.desktop.library

import android.content.Context
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.LocalPapers
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.AccountStore
import java.io.File

/**
 * Installs the bundled sample paper under the active account's `local/` folder, keyed by its
 * content hash, and opens it. The title is remembered on first install; null when the sample is
 * missing or can't be written.
 */
suspend fun openSamplePaper(context: Context) = run {
    val bytes = SamplePaper.bytes() ?: return@run null
    val key = SamplePaper.hash(bytes)
    // The mkdirs result is ignored; a missing folder surfaces as a failed write below.
    val dir = File(AccountStore.filesDir(context, AccountStore.activeIdOrAnonymous), "local")
        .also { it.mkdirs() }
    val pdf = File(dir, "$key.pdf")
    // An existing file under the same hash is reused, so the sample is written once per account.
    if (!pdf.isFile && !AtomicFiles.write(pdf, bytes)) return@run null
    // A stored title wins; the localized title is stored only on first install.
    val title = LocalPapers.all(context)[key]
        ?: Strings.get("sample.title").also { LocalPapers.remember(context, key, it) }
    OpenPaper("local:$key", title, pdf, "local-$key", null, null)
}
