package com.bradania.mendeley.help

/**
 * One "What's new" card: [icon] and [slug] name what the card shows, [anchor]
 * an optional section within the article, and [action] an optional action id
 * (one of the ACTION_ constants).
 */
data class WhatsNewCard(
    val id: String,
    val icon: String,
    val slug: String,
    val anchor: String? = null,
    val action: String? = null
) {
    companion object {
        // Action ids a card can carry.
        const val ACTION_DESKTOP_LINK = "desktop_link"
        const val ACTION_ACROSS_PAPERS = "across_papers"
        const val ACTION_DEVICE_LAYOUT = "device_layout"
    }
}
