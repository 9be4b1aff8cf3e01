package com.bradania.desktop.update

import com.bradania.desktop.platform.DesktopPlatform
import java.io.File

/**
 * Process-wide self-update wiring: the detected install kind, the real HTTP source, an `update`
 * cache directory under the app's data dir and the installer handoff. Created lazily on first use.
 */
object DesktopSelfUpdate {
    /**
     * Install detection, the HTTP client and the cache path are built once, on first access, and
     * shared by every caller afterwards.
     */
    val runner: SelfUpdateRunner by lazy {
        SelfUpdateRunner(
            kind = InstallKind.detect(),
            source = HttpSource(),
            workDir = File(DesktopPlatform.dataDir, "update"),
            handoff = UpdateHandoff,
        )
    }
}
