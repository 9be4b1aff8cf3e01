package com.bradania.desktop.diagnostics

import kotlin.Pair

/** Self-check callable bound to [receiver]. */
fun SelfCheckFunction(receiver: SelfCheck): () -> List<Pair<String, String>> = receiver::run
