package com.bradania.desktop.webdav

/**
 * Which flow the WebDAV browser serves: opening a file or adding files to the
 * library.
 */
enum class WebDavBrowseMode { OPEN, ADD }
