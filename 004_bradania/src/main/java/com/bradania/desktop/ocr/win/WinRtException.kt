package com.bradania.desktop.ocr.win

/** A failed HRESULT, with the failure code kept. */
class WinRtException(val hresult: Int, what: String) :
    RuntimeException("$what failed: ${WinRt.hex(hresult)}")
