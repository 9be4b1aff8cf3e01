/*
 * Describes each coded-index kind by how many low bits hold the tag and which table id each tag
 * value selects. Tables.decode masks off those bits to pick the table and shifts them away to get
 * the row, and a -1 entry decodes to no table.
 */
package com.bradania.desktop.ocr.win

/** ECMA-335 coded-index kinds: the tag bit count and the table ids in tag order. */
internal enum class Coded(val bits: Int, val tables: IntArray) {
    /**
     * Example: a raw TYPE_DEF_OR_REF value of 0x0D has tag 1, which selects table 0x01, and row 3
     * (0x0D ushr 2).
     */
    TYPE_DEF_OR_REF(2, intArrayOf(0x02, 0x01, 0x1B)),
    HAS_CONSTANT(2, intArrayOf(0x04, 0x08, 0x17)),
    HAS_CUSTOM_ATTRIBUTE(
        5,
        intArrayOf(
            0x06, 0x04, 0x01, 0x02, 0x08, 0x09,
            0x0A, 0x00, 0x0E, 0x17, 0x14, 0x11,
            0x1A, 0x1B, 0x20, 0x23, 0x26,
            0x27, 0x28, 0x2A, 0x2C, 0x2B,
        ),
    ),
    HAS_FIELD_MARSHAL(1, intArrayOf(0x04, 0x08)),
    HAS_DECL_SECURITY(2, intArrayOf(0x02, 0x06, 0x20)),
    MEMBER_REF_PARENT(3, intArrayOf(0x02, 0x01, 0x1A, 0x06, 0x1B)),
    HAS_SEMANTICS(1, intArrayOf(0x14, 0x17)),
    METHOD_DEF_OR_REF(1, intArrayOf(0x06, 0x0A)),
    MEMBER_FORWARDED(1, intArrayOf(0x04, 0x06)),
    IMPLEMENTATION(2, intArrayOf(0x26, 0x23, 0x27)),
    CUSTOM_ATTRIBUTE_TYPE(3, intArrayOf(-1, -1, 0x06, 0x0A, -1)), // tags 0, 1 and 4 unused
    RESOLUTION_SCOPE(2, intArrayOf(0x00, 0x1A, 0x23, 0x01)),
    TYPE_OR_METHOD_DEF(1, intArrayOf(0x02, 0x06)),
}
