/*
 * Invoking it calls DesktopWebDav.sweep with the shared platform context and the account key fixed
 * at construction.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.webdav.DesktopWebDav

/** Sweeps this account's WebDAV folders. */
internal class SweepWebDavAccount(private val accountKey: String) {
    operator fun invoke() = DesktopWebDav.sweep(DesktopPlatform.context, accountKey)
}
