package com.bradania.zotero.reading

import com.bradania.zotero.ink.InkDeviceRecord
import com.bradania.mendeley.reading.LineJoinBasis
import com.bradania.mendeley.reading.ReadingPdfBox
import com.bradania.mendeley.reading.ReadingTextLayout

/**
 * Size of an ink feature together with what it covers: either a text
 * layout with its em sizes, or an optional page region box.
 */
internal sealed class InkGeometry(
  val width: Float,
  val height: Float,
)  {
  /**
   * Width and height are passed to the base class; basis defaults to null when no join basis is
   * known.
   */
  internal class Text(
    val layout: ReadingTextLayout,
    val em: Float,
    val baseEm: Float,
    width: Float,
    height: Float,
    val basis: LineJoinBasis? = null,
  )  : InkGeometry(width, height)

  /**
   * page and region are both optional, so a box can carry a size without any page position.
   */
  internal class Box(
    width: Float,
    height: Float,
    val page: Int? = null,
    val region: ReadingPdfBox? = null,
  )  : InkGeometry(width, height)  {
        /**
         * Builds a card from the region's minX, minY, width and height, with
         * this box's size divided by [density]; null when the region is
         * missing or empty, or when any size is not positive.
         */
        fun cardRow(density: Float): InkDeviceRecord.Card? {
          // An empty region is treated the same as no region, so no card is built.
          val region = region?.takeIf { !it.isEmpty } ?: return null
          // Zero or negative density is rejected before use as a divisor, which would otherwise
          // give infinite or negative sizes.
          if (width <= 0 || height <= 0 || density <= 0) return null
          // With width 200, height 100 and density 2, the card's size becomes 100.0 by 50.0; the
          // region list stays in page units.
          return InkDeviceRecord.Card(
            page = page,
            region = listOf(
              region.minX,
              region.minY,
              region.width,
              region.height,
            ),
            rowWidth = (width / density).toDouble(),
            rowHeight = (height / density).toDouble(),
          )
        }
      }
}
