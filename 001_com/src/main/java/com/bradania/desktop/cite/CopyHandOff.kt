package com.bradania.desktop.cite

import com.bradania.desktop.export.HandOffNotice
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.cite.styles.CitationStyle
import com.bradania.mendeley.export.CopyFormat
import com.bradania.mendeley.observability.Analytics

/**
 * The copy hand-off: composes the cited line for [passage] in [target] format and hands it to
 * [CopyWithCitation.finish], which produces the notice.
 */
internal suspend fun copyHandOff(
    passage: QuotedPassage,
    key: OpenPaper,
    style: CitationStyle,
    target: CopyFormat,
    via: Analytics.Via,
    surface: Analytics.Surface,
): HandOffNotice {
    // The line is composed before finishing so the notice reflects the exact parts produced for
    // this format and style.
    val line = CopyWithCitation.compose(passage, key, style, format = target)
    // The style is passed again even for LaTeX, where composition ignores it.
    return CopyWithCitation.finish(passage, line, target, style, via, surface)
}
