package com.bradania.desktop.reader

/** The reader sidebar's tabs. */
enum class SidebarTab { PAGES, ANNOTATIONS, OUTLINE, BOOKMARKS, SIMILAR, CARD }
