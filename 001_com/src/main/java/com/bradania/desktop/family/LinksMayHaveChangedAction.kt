package com.bradania.desktop.family

import com.bradania.mendeley.family.latex.LaTeXFamilyWriter

/**
 * A reference to the writer's [LaTeXFamilyWriter.linksMayHaveChanged].
 */
internal fun linksMayHaveChangedAction(writer: LaTeXFamilyWriter): () -> Unit =
    writer::linksMayHaveChanged
