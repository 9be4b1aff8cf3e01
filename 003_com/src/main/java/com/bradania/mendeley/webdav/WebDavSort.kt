package com.bradania.mendeley.webdav

/** Order of a remote directory listing. */
enum class WebDavSort {
  /** By name. */
  NAME,

  /** By modification date. */
  DATE,
}
