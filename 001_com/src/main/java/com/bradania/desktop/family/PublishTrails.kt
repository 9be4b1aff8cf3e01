/*
 * Passes the given read trail entries, as received, to CheckTrailState's publish.
 */
package com.bradania.desktop.family

import com.bradania.mendeley.family.check.CheckTrailMarks
import com.bradania.mendeley.family.check.CheckTrailState

internal fun publishTrails(read: List<CheckTrailMarks.Entry>) {
    CheckTrailState.publish(read)
}
