/*
 * Wraps a bound MarginStampQuotation as a (Char) -> Boolean function that tests whether a
 * character is a separator.
 */
package com.bradania.zotero.zotero

import com.bradania.zotero.annotations.MarginStampQuotation
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [MarginStampQuotation]'s separator test. */
internal class CutsSeparatorReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    MarginStampQuotation::class.java,
    "isSeparator",
    "isSeparator\$com_bradania_bradania_desktop(C)Z",
    0,
), (Char) -> Boolean {
    /**
     * The receiver is cast on every call, so a receiver of another type throws when the function
     * is first invoked.
     */
    override fun invoke(p0: Char): Boolean =
        (boundReceiver as MarginStampQuotation).isSeparator(p0)
}
