package com.bradania.desktop.export

import com.bradania.desktop.reader.ReaderState
import java.util.Collections
import java.util.WeakHashMap

/** The reader states whose export request was already taken; weak, so closed readers drop out. */
private val takenExportAsks: MutableSet<ReaderState> = Collections.newSetFromMap(WeakHashMap())

/** Whether the paper was opened with an export request that is not taken yet. */
internal val ReaderState.exportAsked: Boolean
    get() = paper.exportDialogPending && synchronized(takenExportAsks) { this !in takenExportAsks }

/** Takes the export request: true once per reader whose paper was opened with one. */
internal fun ReaderState.takeExportAsk(): Boolean =
    paper.exportDialogPending && synchronized(takenExportAsks) { takenExportAsks.add(this) }
