package com.bradania.desktop.ocr.win

/**
 * Returns Nothing, so a call can stand where a value is expected and ends that path.
 */
private fun fail(message: String): Nothing = throw WinMd.FormatException(message)

private const val TYPEREF = 0x01
private const val TYPEDEF = 0x02
private const val METHODDEF = 0x06

private const val INTERFACEIMPL = 0x09
private const val MEMBERREF = 0x0A
private const val CUSTOMATTRIBUTE = 0x0C

/** TypeAttributes.Interface — a TypeDef is an interface iff (flags & 0x20) != 0. */
private const val INTERFACE_FLAG = 0x20

/** Attribute carrying a WinRT type's GUID. */
private val GUID_ATTRIBUTE = "Windows.Foundation.Metadata.GuidAttribute"

/** Attribute marking a class's default interface. */
private val DEFAULT_ATTRIBUTE = "Windows.Foundation.Metadata.DefaultAttribute"

// ── Row layouts ─────────────────────────────────────────────────────────────────
// Column types for each metadata table, indexed by table id, in the exact physical order a row
// is laid out. Because layout is positional, these lists MUST be complete and correctly ordered.

private val U8 = Col.Fixed(1)
private val U16 = Col.Fixed(2)
private val U32 = Col.Fixed(4)

/**
 * The position in this array is the table id, so no entry may be dropped or reordered. A row's
 * byte width is the sum of its column widths, and the code finds a row's offset by stepping over
 * every earlier column. One wrong or missing column therefore shifts every later field and every
 * later table.
 */
internal val SCHEMA: Array<List<Col>> = arrayOf<List<Col>>(
    listOf(U16, Col.Str, Col.Guid, Col.Guid, Col.Guid),                            // 0x00 Module
    listOf(coded(Coded.RESOLUTION_SCOPE), Col.Str, Col.Str),                       // 0x01 TypeRef
    listOf(U32, Col.Str, Col.Str, coded(Coded.TYPE_DEF_OR_REF), idx(4), idx(6)),   // 0x02 TypeDef
    listOf(idx(4)),                                                                // 0x03 FieldPtr
    listOf(U16, Col.Str, Col.Blob),                                                // 0x04 Field
    listOf(idx(6)),                                                                // 0x05 MethodPtr
    listOf(U32, U16, U16, Col.Str, Col.Blob, idx(8)),                              // 0x06 MethodDef
    listOf(idx(8)),                                                                // 0x07 ParamPtr
    listOf(U16, U16, Col.Str),                                                     // 0x08 Param
    listOf(idx(2), coded(Coded.TYPE_DEF_OR_REF)),                                  // 0x09 InterfaceImpl
    listOf(coded(Coded.MEMBER_REF_PARENT), Col.Str, Col.Blob),                     // 0x0A MemberRef
    listOf(U8, U8, coded(Coded.HAS_CONSTANT), Col.Blob),                           // 0x0B Constant
    listOf(coded(Coded.HAS_CUSTOM_ATTRIBUTE), coded(Coded.CUSTOM_ATTRIBUTE_TYPE), Col.Blob), // 0x0C CustomAttribute
    listOf(coded(Coded.HAS_FIELD_MARSHAL), Col.Blob),                              // 0x0D FieldMarshal
    listOf(U16, coded(Coded.HAS_DECL_SECURITY), Col.Blob),                         // 0x0E DeclSecurity
    listOf(U16, U32, idx(2)),                                                      // 0x0F ClassLayout
    listOf(U32, idx(4)),                                                           // 0x10 FieldLayout
    listOf(Col.Blob),                                                              // 0x11 StandAloneSig
    listOf(idx(2), idx(20)),                                                       // 0x12 EventMap
    listOf(idx(20)),                                                               // 0x13 EventPtr
    listOf(U16, Col.Str, coded(Coded.TYPE_DEF_OR_REF)),                            // 0x14 Event
    listOf(idx(2), idx(23)),                                                       // 0x15 PropertyMap
    listOf(idx(23)),                                                               // 0x16 PropertyPtr
    listOf(U16, Col.Str, Col.Blob),                                                // 0x17 Property
    listOf(U16, idx(6), coded(Coded.HAS_SEMANTICS)),                               // 0x18 MethodSemantics
    listOf(idx(2), coded(Coded.METHOD_DEF_OR_REF), coded(Coded.METHOD_DEF_OR_REF)), // 0x19 MethodImpl
    listOf(Col.Str),                                                               // 0x1A ModuleRef
    listOf(Col.Blob),                                                              // 0x1B TypeSpec
    listOf(U16, coded(Coded.MEMBER_FORWARDED), Col.Str, idx(26)),                  // 0x1C ImplMap
    listOf(U32, idx(4)),                                                           // 0x1D FieldRVA
    listOf(U32, U32),                                                              // 0x1E EncLog
    listOf(U32),                                                                   // 0x1F EncMap
    listOf(U32, U16, U16, U16, U16, U32, Col.Blob, Col.Str, Col.Str),              // 0x20 Assembly
    listOf(U32),                                                                   // 0x21 AssemblyProcessor
    listOf(U32, U32, U32),                                                         // 0x22 AssemblyOS
    listOf(U16, U16, U16, U16, U32, Col.Blob, Col.Str, Col.Str, Col.Blob),         // 0x23 AssemblyRef
    listOf(U32, idx(35)),                                                          // 0x24 AssemblyRefProcessor
    listOf(U32, U32, U32, idx(35)),                                                // 0x25 AssemblyRefOS
    listOf(U32, Col.Str, Col.Blob),                                                // 0x26 File
    listOf(U32, U32, Col.Str, Col.Str, coded(Coded.IMPLEMENTATION)),               // 0x27 ExportedType
    listOf(U32, U32, Col.Str, coded(Coded.IMPLEMENTATION)),                        // 0x28 ManifestResource
    listOf(idx(2), idx(2)),                                                        // 0x29 NestedClass
    listOf(U16, U16, coded(Coded.TYPE_OR_METHOD_DEF), Col.Str),                    // 0x2A GenericParam
    listOf(coded(Coded.METHOD_DEF_OR_REF), Col.Blob),                              // 0x2B MethodSpec
    listOf(idx(42), coded(Coded.TYPE_DEF_OR_REF)),                                 // 0x2C GenericParamConstraint
)

/**
 * Named idx rather than index, so each SCHEMA row stays on a single line.
 */
private fun idx(table: Int): Col.Index = Col.Index(table)

/**
 * Named coded for the same reason. SCHEMA refers to both helpers before they are declared, and
 * that works because top-level functions can be called from anywhere in the file.
 */
private fun coded(kind: Coded): Col.CodedIndex = Col.CodedIndex(kind)
