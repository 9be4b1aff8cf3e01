package com.bradania.zotero.webdav
