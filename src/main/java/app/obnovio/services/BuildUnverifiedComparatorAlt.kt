/*
 * Sorts (key, claim) pairs so claims that the car does not flag as unverified come first, because
 * false compares below true.
 */
package app.obnovio.services

import app.obnovio.model.Vehicle

/** Verified trim claims first, unverified ones last. */
private class BuildUnverifiedComparatorAlt(private val car: Vehicle) : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int =
        compareValues(car.isUnverified(a.second), car.isUnverified(b.second))
}
