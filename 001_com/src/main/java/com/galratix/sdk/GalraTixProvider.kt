package com.galratix.sdk

/**
 * Hook for transforming signal names and parameters before they are queued.
 *
 * Registered via [GalraTix.Builder.addProvider]. Every provider participates
 * in (1) name transformation and (2) parameter transformation — both no-op by
 * default.
 */
public interface GalraTixProvider {

    /** Called on every signal name before it is queued. Default: pass-through. */
    public fun transformName(name: String): String = name

    /** Called on every signal parameter map before it is queued. Default: pass-through. */
    public fun transformParameters(parameters: Map<String, String>): Map<String, String> = parameters
}
