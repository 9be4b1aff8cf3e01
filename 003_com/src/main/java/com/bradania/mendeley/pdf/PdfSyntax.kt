package com.bradania.mendeley.pdf

// Lexical classification shared by the lexer and the object parser.

fun isWhite(b: Int) =
    b == 0 || b == 9 || b == 10 || b == 12 || b == 13 || b == 32

/**
 * Whitespace and these delimiters both end a name or keyword token.
 */
fun isDelimiter(b: Int) =
    b == '('.code || b == ')'.code || b == '<'.code || b == '>'.code ||
        b == '['.code || b == ']'.code || b == '{'.code || b == '}'.code ||
        b == '/'.code || b == '%'.code
