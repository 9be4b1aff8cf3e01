package com.bradania.desktop.platform

/** The user's choice between following the host device and explicitly selecting a role. */
enum class DeviceRoleChoice(val labelKey: String) {
    /** Use the host-specific default decided by [DeviceRoles]. */
    AUTO("settings.deviceRole.auto"),

    /** Force the mobile layout on every host. */
    MOBILE("settings.deviceRole.mobile"),

    /** Force the desktop layout on every host. */
    DESKTOP("settings.deviceRole.desktop"),
    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /**
         * Matches the stored enum name exactly; null, blank or unknown names, including renamed
         * entries, fall back to AUTO.
         */
        fun of(name: String?): DeviceRoleChoice =
            entries.firstOrNull { it.name == name } ?: AUTO
    }
}
