package com.bradania.desktop.diagnostics

import android.util.Log

import java.awt.Desktop
import java.io.File

/** Best-effort "open this folder in the file manager". */
fun OpenFolder(dir: File) { runCatching { dir.mkdirs(); Desktop.getDesktop().open(dir) }.onFailure { Log.w("BradaniaTroubleshoot", "open folder: ${it::class.simpleName}") } }
