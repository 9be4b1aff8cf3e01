package com.bradania.zotero.reading

/** What a style is used for in the document; [wire] is the role's serialized name. */
enum class StyleRole(val wire: String) {
    /**
     * The wire strings are the serialized form; renaming one breaks reading previously stored
     * roles.
     */
    BODY("body"),

    TITLE("title"),

    HEADING("heading"),

    CAPTION("caption"),

    FOOTNOTE("footnote"),

    RUNNING_MATTER("runningMatter"),

    REFERENCE("reference"),

    OTHER("other"),
}
