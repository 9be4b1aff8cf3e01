package com.bradania.zotero.reading.habit

/**
 * Whether making a plan should first ask for notification permission: only on an SDK that has
 * the runtime permission, only while notifications are off, and only if it was never asked.
 */
object ReadingPlanPermissionRule {
    /** The SDK level that introduced the runtime permission. */
    const val FIRST_SDK = 33

    /** The key the asked-once flag is stored under. */
    const val ASKED_KEY = "bradania.readingGuide.notificationsAsked"

    /**
     * All three must hold; an enabled notification or an earlier ask always skips the prompt.
     */
    fun asks(
        sdk: Int,
        notificationsEnabled: Boolean,
        askedBefore: Boolean,
    ): Boolean = sdk >= FIRST_SDK && !notificationsEnabled && !askedBefore
}
