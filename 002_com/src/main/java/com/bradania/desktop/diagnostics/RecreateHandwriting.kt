package com.bradania.desktop.diagnostics

import com.bradania.zotero.ink.InkSyncStateStore

/** Recreate all handwriting by clearing the profile's remote-deleted ink sync state. */
fun RecreateHandwriting(troubleshooting: Troubleshooting) { with(troubleshooting) { InkSyncStateStore(context, profileId()).clearRemoteDeleted() } }
