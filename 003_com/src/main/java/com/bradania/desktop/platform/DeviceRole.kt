package com.bradania.desktop.platform

/** The effective device role the layout follows. */
enum class DeviceRole {
    /**
     * Chosen either explicitly or by DeviceRoles.automatic.
     */
    MOBILE,

    DESKTOP,
}
