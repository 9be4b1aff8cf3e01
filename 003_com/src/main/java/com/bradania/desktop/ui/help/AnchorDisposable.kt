package com.bradania.desktop.ui.help

import androidx.compose.runtime.DisposableEffectResult

import com.bradania.mendeley.help.HintId

/**
 * Tells the [HintCenter] that the anchor registered under [id] with [token] has left the
 * composition.
 */
internal class AnchorDisposable(private val id: HintId, private val token: Any) : DisposableEffectResult {
    /**
     * The token is passed along so the hint center can tell this anchor's removal apart from
     * another anchor registered later under the same id.
     */
    override fun dispose() = HintCenter.anchorGone(id, token)
}
