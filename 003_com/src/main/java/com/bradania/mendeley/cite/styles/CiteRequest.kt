package com.bradania.mendeley.cite.styles

/**
 * A citation request. Empty [id] and [groupId] are stored as null; a request
 * without an [id] is keyed by its [localKey] instead.
 */
class CiteRequest(
    id: String?,
    groupId: String? = null,
    val record: CiteRecord,
    val localKey: String = "",
) {
    /**
     * Normalising here means equality, hashing and resultKey never see an empty id; "" and null
     * compare equal.
     */
    val id: String? = id.nullIfEmpty()
    val groupId: String? = groupId.nullIfEmpty()

    /** The key results are matched back to this request by. */
    val resultKey: String get() = id ?: "local:$localKey"

    override fun equals(other: Any?) = other is CiteRequest && other.id == id &&
        other.groupId == groupId && other.record == record && other.localKey == localKey

    override fun hashCode() = listOf(id, groupId, record, localKey).hashCode()
}

/**
 * Null stays null, an empty string becomes null, any other string is kept as is.
 */
private fun String?.nullIfEmpty(): String? = this?.ifEmpty { null }
