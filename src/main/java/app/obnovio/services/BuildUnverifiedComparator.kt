package app.obnovio.services

import app.obnovio.model.Vehicle

/** Verified trim claims first, unverified ones last. */
private class BuildUnverifiedComparator(private val car: Vehicle) : Comparator<Pair<String, String>> {
    /**
     * Booleans order false before true, so verified claims (false) sort first.
     */
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int =
        compareValues(car.isUnverified(a.second), car.isUnverified(b.second))
}
