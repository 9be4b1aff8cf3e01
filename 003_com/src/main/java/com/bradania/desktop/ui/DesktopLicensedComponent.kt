package com.bradania.desktop.ui

import com.bradania.mendeley.ui.LicensedModels

/**
 * A licensed component as listed on desktop, optionally built from a
 * [LicensedModels.Entry].
 */
class DesktopLicensedComponent(
    val name: String,
    val license: String,
    val url: String,
    /** Names of the bundled full license-text files. */
    val files: List<String>,
) {
    /**
     * Copies the shared entry field for field, so desktop listings match the common model list.
     */
    constructor(entry: LicensedModels.Entry) : this(
        name = entry.name,
        license = entry.license,
        url = entry.url,
        files = entry.files,
    )
}
