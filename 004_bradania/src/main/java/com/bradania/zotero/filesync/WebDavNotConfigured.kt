package com.bradania.zotero.filesync

/** No WebDAV server set up in settings. */
class WebDavNotConfigured : Exception("webdav not configured")
