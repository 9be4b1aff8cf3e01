package com.bradania.desktop.ui

import com.bradania.desktop.handoff.StudentHandoffDesktop
import com.bradania.desktop.i18n.Strings

import java.io.File

// Passes a handoff file to the desktop handoff; yields a Notice when
// the file cannot be read, null otherwise.
private class ReceiveHandoffFile(private val file: File) : suspend () -> Notice? {
    /**
     * A false result from receiveFile becomes an error notice; true yields no notice.
     */
    override suspend fun invoke(): Notice? =
        if (StudentHandoffDesktop.receiveFile(file)) null
        else Notice(Strings.get("handoff.file.unreadable"), true)
}
