/*
 * Wraps a receiver as a zero-argument function; invoking it casts the receiver to
 * ContextMenuHostState and dismisses it.
 */
package com.bradania.desktop.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to `ContextMenuHostState.dismiss` on the given receiver.
internal class ContextMenuDismissReference(dismissTarget: Any) :
    FunctionReferenceImpl(0, dismissTarget, ContextMenuHostState::class.java, "dismiss", "dismiss()V", 0),
    Function0<Unit> {
    /**
     * Throws ClassCastException if the receiver is not a ContextMenuHostState.
     */
    fun dismissNow() {
        (receiver as ContextMenuHostState).dismiss()
    }

    override fun invoke() {
        dismissNow()
    }
}
