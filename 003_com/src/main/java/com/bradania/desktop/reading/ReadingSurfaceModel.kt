package com.bradania.desktop.reading

// How long a flash lasts, in milliseconds.
private const val FLASH_MILLIS = 2500L

// What a crop is rasterised at.
private const val COPY_DPI = 200
