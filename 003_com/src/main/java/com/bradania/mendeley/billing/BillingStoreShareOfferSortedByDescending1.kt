/*
 * Ranks strings equal to activeId ahead of all others, and every other pair compares equal.
 */
package com.bradania.mendeley.billing

/** Orders the active id first. */
class BillingStoreShareOfferSortedByDescending1(private val activeId: String) : Comparator<String> {
                override fun compare(a: String, b: String): Int {
                    fun Boolean.rank() = if (this) 1 else 0
                    // For example, with b active and a not, 1.compareTo(0) gives 1, so a sorts
                    // after b.
                    return (b == activeId).rank().compareTo((a == activeId).rank())
                }
            }
