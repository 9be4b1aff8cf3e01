/*
 * Adds optional prefixes to signal names and parameter keys for GalraTixProvider. Both transforms
 * use the same check, which leaves already-prefixed text unchanged.
 */
package com.galratix.sdk.providers

import com.galratix.sdk.GalraTixProvider

/**
 * Puts [signalPrefix] in front of every signal name and [parameterPrefix] in front of every
 * parameter key; a null prefix leaves that part as it is. A name or key that already carries the
 * prefix is not prefixed twice.
 */
public class DefaultPrefixProvider(
    private val signalPrefix: String?,
    private val parameterPrefix: String?,
) : GalraTixProvider {
    override fun transformName(name: String): String = prefixed(signalPrefix, name)

    /**
     * If keys such as "x" and "p_x" both map to "p_x", mapKeys keeps only the later entry.
     */
    override fun transformParameters(parameters: Map<String, String>): Map<String, String> =
        if (parameterPrefix == null) parameters else parameters.mapKeys { (key, _) -> prefixed(parameterPrefix, key) }

    private fun prefixed(prefix: String?, text: String): String =
        if (prefix == null || text.startsWith(prefix)) text else prefix + text
}
