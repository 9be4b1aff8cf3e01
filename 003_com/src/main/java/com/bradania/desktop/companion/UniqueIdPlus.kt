package com.bradania.desktop.companion

// Combines two id parts by addition.
internal val uniqueId: (Int, Int) -> Int = Int::plus
