package com.bradania.mendeley.family.check

data class CheckTrailMark(
    val manuscriptId: String,
    val manuscriptName: String,
    val checks: Int,
    val accepted: Int,
    val rejected: Int,
    val pending: Int,
    val notFound: Int,
) {
    /** En az bir kontrol var ve hepsi kabul edilmiş. */
    val isConfirmed: Boolean get() = checks > 0 && accepted >= checks
}
