package com.bradania.desktop.cite

import android.graphics.RectF

/** One printed line of the bibliography: its rect and where it came from. */
private class RefLine(
  val blockId: String,
  val blockOrder: Int,
  val text: String,
  val blockOffset: Int,
  val pageIndex: Int,
  val rect: RectF,
  /** Where this line's text starts in the concatenated PDF string. */
  val pdfStart: Int,
  val firstOfBlock: Boolean,
) {
  /** This line's start is indented — null until judged. */
  var indented: Boolean? = null
  /** There is a gap above this line. */
  var gapAbove = false
  /** The entry reaches this line without its start. */
  var fragment = false
}
