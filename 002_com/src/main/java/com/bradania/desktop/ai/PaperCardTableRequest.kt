package com.bradania.desktop.ai

import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.ai.PaperCardTableRow

/**
 * A paper-card table query: [load] reads the table rows; [onDisk] holds the papers that are open
 * from local files.
 */
internal class PaperCardTableRequest(
    val load: suspend () -> List<PaperCardTableRow>,
    val onDisk: Map<String, OpenPaper> = emptyMap(),
)
