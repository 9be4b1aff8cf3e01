package com.bradania.desktop.translation

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.translation.TranslationPrefetch

/**
 * The current power source, read from the OS per call.
 */
internal object PowerSource {

 /**
  * The when has no else, so any new Os value must be handled here.
  */
 fun current(): TranslationPrefetch.Power = when (DesktopPlatform.os) {
  DesktopPlatform.Os.WINDOWS -> WindowsPower.current()
  DesktopPlatform.Os.LINUX -> LinuxPowerSupply.current()
  // No power reading on macOS.
  DesktopPlatform.Os.MACOS -> TranslationPrefetch.Power.UNKNOWN
 }
}
