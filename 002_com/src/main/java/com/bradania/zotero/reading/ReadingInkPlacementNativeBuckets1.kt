package com.bradania.zotero.reading

/** Sums two bucket counts. */
internal val nativeBucketsPlus: (Int, Int) -> Int = Int::plus
