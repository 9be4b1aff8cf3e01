/*
 * Single shared NextOpenRequest; all callers ask and take one request.
 */
package com.bradania.zotero.reader

object InkOpenRequest : NextOpenRequest()
