package com.bradania.desktop.ui

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.i18n.Strings

/** Where a cross-paper hit sits: the paper's title and the page, counted from 1 for [pageIndex]. */
internal fun where(paper: CrossPaperIndex.Paper, pageIndex: Int): String =
    Strings.get("crosspaper.where", paper.title, pageIndex + 1)
