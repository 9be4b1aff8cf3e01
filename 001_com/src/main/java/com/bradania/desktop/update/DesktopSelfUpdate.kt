package com.bradania.desktop.update

import com.bradania.desktop.platform.DesktopPlatform
import java.io.File

/**
 * The wiring for the desktop self-update path: builds the [SelfUpdateRunner] from the detected
 * install kind, an [HttpSource] and [UpdateHandoff], with its working files under the
 * [DesktopPlatform] data directory.
 */
object DesktopSelfUpdate {
    /**
     * Lazy so detection, the client and the data-directory files are only created when the
     * self-update path is first used; later reads return the same runner.
     */
    val runner: SelfUpdateRunner by lazy {
        SelfUpdateRunner(
            InstallKind.detect(),
            HttpSource(),
            File(DesktopPlatform.dataDir, "update"),
            UpdateHandoff,
            UpdateArtifacts.EDITION_DIR,
            "3.6.0",
        )
    }
}
