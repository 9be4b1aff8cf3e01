/*
 * Orders rules longest `from` first, counting code points rather than UTF-16 chars.
 */
package com.bradania.zotero.linked

import java.util.Comparator

private class LinkedPathResolverResolveComparator : Comparator<LinkedPathResolver.Rule> {
    /**
     * `b` is passed first, which gives descending order.
     */
    override fun compare(a: LinkedPathResolver.Rule, b: LinkedPathResolver.Rule): Int =
        compareValues(
            b.from.codePointCount(0, b.from.length),
            a.from.codePointCount(0, a.from.length),
        )
}
