package com.bradania.zotero.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device check that the Swift core reproduces the iOS-authored wire bytes
 * byte-for-byte, using the merge fixtures and every case in [INK_NEUTRAL].
 */
object WireSelfTest {
    /** Fixture files whose cases must round-trip byte-identically. */
    val INK_NEUTRAL = listOf(
        "ink-neutral-roundtrip-basis.json",
        "ink-neutral-double-format.json",
    )

    /**
     * @param asset reads an asset by name
     * @return the status line to show the user.
     */
    fun run(asset: (String) -> ByteArray): String = try {
        // The merge fixture is checked first; any mismatch ends the run before the per-case
        // fixtures are read.
        val merged = BradaniaCore.mergeInk(asset("ink-merge-a.json"), asset("ink-merge-b.json"))
        if (!merged.contentEquals(asset("ink-merge-merged.json"))) {
            return "Swift core: wire self-test FAIL — merged bytes differ from fixture"
        }
        for (file in INK_NEUTRAL) {
            // Each fixture file must hold a top-level "cases" array; a missing key throws and is
            // reported as a load failure.
            val cases = JSONObject(asset(file).toString(Charsets.UTF_8)).getJSONArray("cases")
            for (i in 0 until cases.length()) {
                val case = cases.getJSONObject(i)
                val input = case.getJSONObject("input")
                val expect = case.getJSONObject("expect")
                val got: ByteArray?
                val want: String
                // A case with "document" tests load and re-encode; a case with "a" tests merge and
                // also needs "b".
                if (input.has("document")) {
                    got = BradaniaCore.inkLoad(input.getString("document").toByteArray())
                    want = expect.getString("reencoded")
                } else if (input.has("a")) {
                    got = BradaniaCore.mergeInk(
                        input.getString("a").toByteArray(), input.getString("b").toByteArray(),
                    )
                    want = expect.getString("merged")
                } else {
                    // Cases of any other shape are skipped rather than failed.
                    continue
                }
                // A null result never equals the expected string, so it counts as a failure.
                if (got?.let { String(it) } != want) {
                    return "Swift core: wire self-test FAIL — $file › ${case.getString("name")} differs from fixture"
                }
            }
        }
        // PASS is returned only when the merge fixture and every recognised case match.
        PASS
    } catch (e: Throwable) {
        "Swift core: load failed — ${e.message}"
    }

    const val PASS = "Swift core: wire self-test PASS (byte-identical to iOS)"
}
