/*
 * JSON key helper for the core decoders: null when the key is absent.
 */
@file:JvmName("CoreEmbeddedStructureKt")

package com.bradania.mendeley.core

import org.json.JSONObject

internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key)) getString(key) else null
