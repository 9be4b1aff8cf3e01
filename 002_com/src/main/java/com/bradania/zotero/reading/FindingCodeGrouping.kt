/*
 * Groups audit findings by the wire string of each finding's code, for Kotlin Grouping operations
 * such as eachCount.
 */
package com.bradania.zotero.reading

internal class FindingCodeGrouping(
    private val source: Iterable<DocumentStructureAudit.Finding>,
) : Grouping<DocumentStructureAudit.Finding, String> {
    override fun sourceIterator(): Iterator<DocumentStructureAudit.Finding> = source.iterator()

    override fun keyOf(element: DocumentStructureAudit.Finding): String = element.code.wire
}
