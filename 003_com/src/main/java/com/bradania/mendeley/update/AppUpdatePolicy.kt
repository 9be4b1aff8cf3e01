package com.bradania.mendeley.update

object AppUpdatePolicy {

    /** At most one automatic check per this window. */
    const val CHECK_INTERVAL_MILLIS: Long = 6L * 60 * 60 * 1000

    enum class Kind { NONE, RECOMMENDED, REQUIRED }

    data class Decision(val kind: Kind, val target: String?, val url: String?) {
        companion object {
            val NONE = Decision(Kind.NONE, null, null)
        }
    }

    /** Update-availability decision for the running app, against the given update info. */
    fun decide(currentVersion: String, currentBuild: Int, info: AppUpdateInfo): Decision {
        // Either a version below minimumVersion or a build below minimumBuild makes the update
        // required. A null field is skipped, so with no minimum fields set nothing is ever
        // required.
        val belowMinimum =
            (info.minimumVersion != null &&
                AppUpdateInfo.compareVersions(currentVersion, info.minimumVersion) < 0) ||
                (info.minimumBuild != null && currentBuild < info.minimumBuild)
        // Falls back to minimumVersion when no latest version is given, and is null when both are
        // absent.
        val target = info.latestVersion ?: info.minimumVersion
        // The required check runs first, so it wins over a recommendation when both apply.
        if (belowMinimum) return Decision(Kind.REQUIRED, target, info.url)

        val belowLatest =
            (info.latestVersion != null &&
                AppUpdateInfo.compareVersions(currentVersion, info.latestVersion) < 0) ||
                (info.latestBuild != null && currentBuild < info.latestBuild)
        // Reached only when the minimum is met. A newer version or a newer build alone is enough.
        if (belowLatest) return Decision(Kind.RECOMMENDED, target, info.url)

        return Decision.NONE
    }

    /** Whether enough time has passed (or there was no previous check) to check again. */
    fun isStale(lastCheckedAtMillis: Long, nowMillis: Long): Boolean =
        lastCheckedAtMillis <= 0L ||
            nowMillis - lastCheckedAtMillis >= CHECK_INTERVAL_MILLIS ||
            nowMillis < lastCheckedAtMillis
}
