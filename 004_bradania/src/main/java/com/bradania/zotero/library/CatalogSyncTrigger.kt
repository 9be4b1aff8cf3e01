package com.bradania.zotero.library

/**
 * Why a catalog pass was requested: [USER] asked for it explicitly; [LAUNCH] is a pass at app
 * launch and is planned as unlocked; [AUTOMATIC] passes only ever finish a pending walk.
 */
enum class CatalogSyncTrigger { USER, LAUNCH, AUTOMATIC }
