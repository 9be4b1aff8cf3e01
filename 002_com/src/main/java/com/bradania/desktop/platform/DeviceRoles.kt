/*
 * Maps the stored role choice to a concrete DeviceRole and applies the layout defaults for that
 * role. resolve and automaticLabelKey both depend on automatic, which is fixed to DESKTOP here, so
 * AUTO is shown as and behaves like the desktop role. applyLayoutDefaults reads the already
 * resolved role from AppPrefs, writes the toolbar and theme-beside defaults, and then marks the
 * layout applied.
 */
package com.bradania.desktop.platform

import com.bradania.desktop.reader.ToolbarLayout
import com.bradania.zotero.ui.AppPrefs

/**
 * The host-specific rule for the automatic device role and the layout defaults applied for a role.
 *
 * Only the automatic resolution varies by host; an explicit selection resolves the same on every
 * platform. The desktop build resolves the automatic choice to [DeviceRole.DESKTOP].
 */
object DeviceRoles {
    /** What [DeviceRoleChoice.AUTO] resolves to on this host. */
    val automatic: DeviceRole = DeviceRole.DESKTOP

    /** Resolves a choice to the concrete role the layout uses. */
    fun resolve(choice: DeviceRoleChoice): DeviceRole = when (choice) {
        // The only branch that depends on the host; the explicit choices below map one to one.
        DeviceRoleChoice.AUTO -> automatic
        DeviceRoleChoice.MOBILE -> DeviceRole.MOBILE
        DeviceRoleChoice.DESKTOP -> DeviceRole.DESKTOP
    }

    /** The label key of the role [DeviceRoleChoice.AUTO] resolves to, for the settings row. */
    fun automaticLabelKey(): String = when (automatic) {
        // Reuses the explicit choice's key so the settings row names the role AUTO currently
        // means.
        DeviceRole.DESKTOP -> DeviceRoleChoice.DESKTOP.labelKey
        // This branch is never taken while automatic is DESKTOP, but the when must cover every
        // DeviceRole.
        DeviceRole.MOBILE -> DeviceRoleChoice.MOBILE.labelKey
    }

    /**
     * Applies the factory toolbar layout and the theme-beside-PDF default for the current device
     * role, then records that the device layout was applied.
     */
    fun applyLayoutDefaults() {
        // Reads the resolved role from preferences rather than a passed choice, so it follows
        // whatever is stored now.
        val role = AppPrefs.deviceRole
        // This flavour's toolbar has one factory layout for every role.
        AppPrefs.updateToolbarLayout(ToolbarLayout.factory)
        // Example: a stored MOBILE role writes false, turning the theme-beside-PDF default off,
        // while DESKTOP writes true.
        AppPrefs.updateThemeBesideDefault(role == DeviceRole.DESKTOP)
        // Recorded last, so a failure in either update leaves the layout marked as not yet
        // applied.
        AppPrefs.noteDeviceLayoutApplied()
    }
}
