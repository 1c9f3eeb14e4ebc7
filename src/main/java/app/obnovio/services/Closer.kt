/*
 * Closing prompts for a car video text, each with a stored key, a label, a longer line and a short
 * question; lineFor returns the longer line, while message wraps the question in a greeting and
 * signature.
 */
package app.obnovio.services

import app.obnovio.model.Vehicle

/** Next-step call to action; lineFor picks a variant deterministically from the VIN or stock number. */
enum class Closer(val raw: String, val title: String, val line: String, private val ask: String) {
    TEST_DRIVE("testDrive", "Test drive",
        "It's ready for a test drive whenever you are. Text me back and I'll have it pulled up front!",
        "When's a good time for a test drive?"),
    HOLD("hold", "Hold it",
        "These don't sit long. Want me to hold it for you? Just text me back.",
        "Want me to hold it for you?"),
    BRING_IT("bringIt", "Bring it to them",
        "I can even bring it to you for a test drive. Text me a time that works!",
        "I can bring it to you. What time works?"),
    TRADE("trade", "Trade value",
        "Thinking about trading in? Text me a few photos of your car and I'll get you a number today.",
        "Send me a few photos of your current car and I'll get you a trade number."),
    LIVE_CALL("liveCall", "Live video call",
        "Want a closer look? Text me and I'll hop on a live video call from the car.",
        "Want me to walk you through it on a live video call?");

    fun lineFor(car: Vehicle): String {
        // Only TEST_DRIVE varies its line; every other case returns its fixed text.
        if (this != TEST_DRIVE) return line
        val opts = listOf(line,
            "Come drive it and see for yourself. Text me back and I'll have it out front for you.",
            "The best part is driving it. Text me a time and I'll have it ready.")
        val key = car.vin.ifEmpty { car.stockNumber }
        // Character codes are summed, so key "AB" gives 3 + 65 + 66 = 134, and 134 % 3 = 2 picks
        // the third option.
        val idx = (3 + key.sumOf { it.code }) % opts.size
        return opts[idx]
    }

    fun message(customer: String, car: Vehicle, consultant: String, store: String): String {
        val hi = if (customer.isEmpty()) "Hi!" else "Hi $customer!"
        // The stock number is shown only for a non-demo car that has one.
        val stock = if (car.stockNumber.isNotEmpty() && !car.isDemo) " (stock #${car.stockNumber})" else ""
        // Empty names are dropped so no stray comma appears; if both are empty the dash suffix is
        // omitted.
        val sig = listOf(consultant, store).filter { it.isNotEmpty() }.joinToString(", ")
        return "$hi Here's a quick video of the ${car.title}$stock. $ask${if (sig.isEmpty()) "" else " – $sig"}"
    }

    companion object {
        /**
         * Unknown keys fall back to TEST_DRIVE.
         */
        fun from(raw: String) = entries.firstOrNull { it.raw == raw } ?: TEST_DRIVE
    }
}
