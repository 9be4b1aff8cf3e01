package com.bradania.desktop.reader

import com.bradania.zotero.ai.PaperCardSidecar

/** A loaded paper card, if there is one. */
internal class Loaded(val card: PaperCardSidecar.SidecarCard?)
