/*
 * Orders directory children by name using the supplied string comparator, ignoring whether each is
 * a directory.
 */
package com.bradania.zotero.linked

import java.util.Comparator

private class LinkedPathResolverWalkerChildrenCompareBy(
    private val comparator: Comparator<String>,
) : Comparator<DirectoryLister.Child> {
    override fun compare(a: DirectoryLister.Child, b: DirectoryLister.Child): Int =
        comparator.compare(a.name, b.name)
}
