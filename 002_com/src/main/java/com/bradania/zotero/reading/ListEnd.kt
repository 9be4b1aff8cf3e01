package com.bradania.zotero.reading

/** How a list item's last line ends: whether it closes the item, whether it reads as a
 *  heading, and whether it is set larger than the entries.
 */
internal class ListEnd(val closes: Boolean, val asHeading: Boolean, val largerThanEntries: Boolean)
