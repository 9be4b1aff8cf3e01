/*
 * Converts a Compose image to an AWT image, wraps it in a Transferable that offers only the image
 * flavor, and places it on the system clipboard, reporting success as a Boolean.
 */
package com.bradania.desktop.export

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * Copies images to the system clipboard through AWT.
 */
object ImageClipboard {
    /**
     * Any exception from conversion or from the clipboard is caught, so callers get false instead
     * of a throw; the null owner means no lost-ownership callback.
     */
    fun copy(image: ImageBitmap): Boolean =
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(ImageSelection(image.toAwtImage()), null)
        }.isSuccess

    class ImageSelection(private val image: Image) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor
        override fun getTransferData(flavor: DataFlavor): Any {
            // Any flavor other than imageFlavor is rejected with the exception the Transferable
            // contract expects.
            if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
            return image
        }
    }
}
