package com.bradania.mendeley.ai

/**
 * Tells which text engine a model identifier belongs to.
 */
object AIOrigin {
    /** True when [modelID] carries an engine prefix, i.e. a model on the researcher's own engine. */
    fun isOwnKey(modelID: String): Boolean = " · " in modelID
}
