/*
 * Holds the types a dealer-site reader works with: a Platform enum keyed by lowercase strings, and
 * a mutable Result record of vehicle details.
 */
package app.obnovio.services

class DealerSiteReader {

    enum class Platform(val raw: String) {
        TEAM_VELOCITY("teamvelocity"),
        DEALER_COM("dealercom"),
        PORSCHE("porsche"),
        DEALER_INSPIRE("dealerinspire"),
        DEALER_ON("dealeron"),
        OTHER("other");

        /**
         * Matches exactly and is case-sensitive, returning null when nothing matches; "dealercom"
         * gives DEALER_COM, "DealerCom" gives null.
         */
        companion object { fun from(raw: String) = values().firstOrNull { it.raw == raw } }
    }

    /**
     * Every field is a var with an empty default, so a Result can be filled step by step; isEmpty
     * ignores miles, photos and all other fields.
     */
    data class Result(
        var exterior: String = "",
        var interior: String = "",
        var miles: String = "",
        var stock: String = "",
        var certified: Boolean = false,
        var trim: String = "",
        var features: List<String> = mutableListOf(),
        var photos: List<String> = emptyList(),
        var unverified: List<String> = emptyList(),
        var horsepower: String = "",
        var transmission: String = "",
        var model: String = "",
        var specs: Map<String, String> = emptyMap(),
        var raw: List<String> = emptyList(),
        var priced: List<String> = emptyList()
    ) {
        /** True when neither colour nor any feature was found. */
        fun isEmpty() = exterior.isEmpty() && interior.isEmpty() && features.isEmpty()
    }

}
