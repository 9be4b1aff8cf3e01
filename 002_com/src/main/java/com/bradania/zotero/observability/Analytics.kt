package com.bradania.zotero.observability
