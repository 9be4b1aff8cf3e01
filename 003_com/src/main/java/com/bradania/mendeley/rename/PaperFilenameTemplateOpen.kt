package com.bradania.mendeley.rename

/** An opening bracket awaiting its closer: the piece it sits in, its offset there, and the bracket. */
class PaperFilenameTemplateOpen(val piece: Int, val offset: Int, val opener: Char)
