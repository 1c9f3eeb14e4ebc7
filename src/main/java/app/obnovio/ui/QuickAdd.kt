/*
 * Holds two fixed, read-only preset lists of label and sentence pairs, one for selling points and
 * one for equipment. The lists share no state and need no call order.
 */
package app.obnovio.ui

/**
 * Quick-add presets: each pair is a short label and the sentence it adds.
 */
object QuickAdd {
    /**
     * Six presets about ownership, history and condition. Each pair holds the label first and then
     * the sentence.
     */
    val sellingPoints: List<Pair<String, String>> = listOf(
        "One owner"            to "It's a one-owner car.",
        "Clean Carfax"         to "It has a clean Carfax, no accidents.",
        "Service records"      to "It comes with full service records.",
        "Factory warranty left" to "It's still under the factory warranty.",
        "Non-smoker"           to "It's a non-smoker car.",
        "New tires"            to "It just got brand-new tires.",
    )

    /**
     * Sixteen feature presets. A label need not match its sentence's wording: "Cooled seats" adds
     * a sentence about ventilated seats.
     */
    val equipment: List<Pair<String, String>> = listOf(
        "Leather"        to "It has leather seats.",
        "Heated seats"   to "It has heated seats.",
        "Cooled seats"   to "It has ventilated seats to keep you cool.",
        "Heated wheel"   to "It has a heated steering wheel.",
        "Sunroof"        to "It has a sunroof.",
        "Panoramic roof" to "It has a panoramic glass roof.",
        "Navigation"     to "It has built-in navigation.",
        "CarPlay"        to "It has Apple CarPlay.",
        "Premium sound"  to "It has a premium sound system.",
        "Third row"      to "Here's the third row. Room for the whole crew.",
        "360 camera"     to "It has a 360-degree camera for parking.",
        "Blind-spot"     to "Blind-spot monitoring lights up in the mirrors.",
        "Adaptive cruise" to "Adaptive cruise control keeps your distance on the freeway.",
        "Power liftgate" to "It has a power liftgate.",
        "Tow hitch"      to "It has a tow hitch.",
        "Upgraded wheels" to "Check out these upgraded wheels.",
    )
}
