/*
 * Reads the files carried by a drag-and-drop transfer and chooses among them; read errors give an
 * empty list or false instead of throwing.
 */
package com.bradania.desktop.ui

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File

object DroppedFiles {
    fun of(transferable: Transferable): List<File> =
        runCatching {
            val files = transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
            files?.filterIsInstance<File>()
        }.getOrNull().orEmpty()

    fun isPdf(file: File): Boolean = file.name.endsWith(".pdf", ignoreCase = true)

    fun toAdd(files: List<File>): List<File> = files.filter { isPdf(it) && it.isFile }

    /**
     * The first existing PDF wins, else the first existing file of any kind, else null.
     */
    fun toOpen(files: List<File>): File? =
        files.firstOrNull { isPdf(it) && it.isFile } ?: files.firstOrNull { it.isFile }

    fun carriesFiles(transferable: Transferable): Boolean =
        runCatching { transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor) }.getOrDefault(false)
}
