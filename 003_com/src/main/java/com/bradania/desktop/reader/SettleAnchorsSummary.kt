/*
 * Turns a PaperSession into a suspending function value, so the session's maintain can be passed
 * wherever that function type is expected.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel

/** A bound reference to [PaperSession.maintain], in the `invoke(body)` shape. */
private fun PaperSession.settleAnchorsSummary() =
  SettleAnchorsSummary(this)

private class SettleAnchorsSummary(private val session: PaperSession) :
  suspend (suspend (AnnotationDocModel) -> Unit) -> Boolean {
  // Returns maintain's Boolean unchanged.
  override suspend operator fun invoke(body: suspend (AnnotationDocModel) -> Unit): Boolean =
    session.maintain(body)
}
