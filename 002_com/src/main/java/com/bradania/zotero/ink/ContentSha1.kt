package com.bradania.zotero.ink

/** This document's content hash, as the sidecar store computes it. */
internal suspend fun contentSha1Of(store: InkSidecarStore): String? =
    run { val key = store.contentSha1(); key }
