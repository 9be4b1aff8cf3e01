/*
 * Carries a single nullable sidecar card as an internal value holder.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.ai.PaperCardSidecar

internal class Loaded(
    val card: PaperCardSidecar.SidecarCard?,
)
