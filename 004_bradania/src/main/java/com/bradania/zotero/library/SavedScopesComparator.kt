package com.bradania.zotero.library
