package com.bradania.zotero.ink

/** This document's device record, or null when there is none. */
internal suspend fun loadDeviceRecord(store: InkDeviceRecord.Store): InkDeviceRecord? =
    run { val record = store.load(); record }
