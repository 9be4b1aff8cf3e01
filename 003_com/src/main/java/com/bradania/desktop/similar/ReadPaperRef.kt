package com.bradania.desktop.similar

// Bound reference to the suspending SimilarPassages.readPaper.
internal val readPaperRef get() = SimilarPassages::readPaper
