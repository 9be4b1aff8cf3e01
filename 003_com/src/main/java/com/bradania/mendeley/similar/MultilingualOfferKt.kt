@file:JvmName("MultilingualOfferKt")

package com.bradania.mendeley.similar

import com.bradania.mendeley.translation.TranslationModelDownload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads every field of [this] on the IO dispatcher. Any failure collapses to a
 *  hidden step (no offer, no rebuilding); cancellation keeps propagating. */
suspend fun MultilingualOffer.measure(): MultilingualOffer.Measured {
    return try {
        withContext(Dispatchers.IO) {
            // Both reads share one IO hop, so offer and rebuilding come from the same snapshot.
            val available = available()
            val installed = installed()
            MultilingualOffer.Measured(
                offer = available && !installed,
                rebuilding = if (available && installed) rebuilding() else null,
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        MultilingualOffer.Measured(offer = false, rebuilding = null)
    }
}

/** Starts [this]'s download, awaits it, and runs [thenIndex] once the model is
 *  installed. Does nothing further when the download did not end installed. */
suspend fun MultilingualOffer.fetchThenIndex(thenIndex: suspend () -> Unit) {
    download.start()
    download.join()
    // join returns whatever way the download ended, so the final state decides whether to index.
    if (download.state !is TranslationModelDownload.State.Installed) return // not installed — nothing to index with
    thenIndex()
}
