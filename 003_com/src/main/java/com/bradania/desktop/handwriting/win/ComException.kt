package com.bradania.desktop.handwriting.win

/** A failed HRESULT from a Windows call. */
class ComException(val hresult: Int, what: String) :
    RuntimeException("$what failed: ${Com.hex(hresult)}")
