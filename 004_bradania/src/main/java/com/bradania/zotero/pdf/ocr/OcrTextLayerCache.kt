package com.bradania.zotero.pdf.ocr

import android.os.Handler
import android.os.Looper
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The process-wide [OcrLayerCache]. Its status events are handed to the registered listeners on
 * the main thread, and finished builds are reported to [Analytics].
 */
object OcrTextLayerCache {
    /**
     * SupervisorJob keeps one failed build from cancelling the other builds in this scope.
     */
    val shared: OcrLayerCache = OcrLayerCache(
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
        notify = { key, status -> postEvent(key, status) },
        signal = { outcome, pages, durationMs -> Analytics.ocrBuilt(outcome, UsageMeter.Band.pages(pages), durationMs) },
    )

    /** Main-thread handler that listener notifications are posted to. */
    private val main by lazy { Handler(Looper.mainLooper) }

    /** Status listeners; any number can be registered at once. */
    private val listeners = CopyOnWriteArrayList<(String, OcrStatus) -> Unit>()

    fun addListener(listener: (String, OcrStatus) -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: (String, OcrStatus) -> Unit) {
        listeners -= listener
    }

    /** Notifies every listener of [status] for [key] on the main thread. */
    private fun postEvent(key: String, status: OcrStatus) {
        // The listener list is read when the post runs, not when the event fires. A listener
        // removed in between is not called.
        main.post { for (listener in listeners) listener(key, status) }
    }
}
