/*
 * Holds one lot vehicle as mutable string fields, a feature list, a loose spec map and optional
 * photo and unverified lists, and derives display text from them. Titles come first from
 * ScriptPolish.dealerTitle; when that returns null, year, make, displayModel and displayTrim are
 * joined with blanks filtered out. displayModel and displayTrim both read the trim through
 * rawTrim, and they cooperate so a base model name is shown only once. merged fills gaps from a
 * second record, and toJson, fromJson and the two list helpers move vehicles to and from JSON
 * text. The companion also keeps five demo vehicles that isDemo matches by id.
 */
package app.obnovio.model

import app.obnovio.services.ScriptPolish
import org.json.JSONArray
import org.json.JSONObject

/**
 * A vehicle on the dealer's lot. Missing data stays empty rather than fabricated.
 */
data class Vehicle(
    var vin: String = "",
    var stockNumber: String = "",
    var year: String = "",
    var make: String = "",
    var model: String = "",
    var trim: String = "",
    var bodyStyle: String = "",
    var exteriorColor: String = "",
    var interiorColor: String = "",
    var engineCylinders: String = "",
    var displacementL: String = "",
    var horsepower: String = "",
    /** e.g. "Gasoline". */
    var fuelType: String = "",
    var electrification: String = "",
    var transmission: String = "",
    /** "AWD", "RWD", "FWD", "4WD". */
    var drivetrain: String = "",
    var turbo: String = "",
    /** Total seating capacity, e.g. "4". */
    var seats: String = "",
    /** Seats grouped by row - "2 2", "3 3", "2 3". */
    var seatRows: String = "",
    /** Passenger door count, e.g. "2". */
    var doors: String = "",
    /** Feature highlights. */
    var features: List<String> = emptyList(),
    /** Loose spec sheet (Miles, DealerModel, DealerTrim, Certified, ...). */
    var specs: Map<String, String> = emptyMap(),
    var photoURL: String? = null,
    /**
     * Ordered photo URLs for the gallery. Empty/null means fall back to [photoURL] alone.
     */
    var photos: List<String>? = null,
    /**
     * Entries flagged as unverified; checked by [isUnverified].
     */
    var unverified: List<String>? = null,
) {
    /**
     * Identity used by isDemo: the VIN when present, otherwise the stock number. A vehicle with
     * both empty gets an empty id, so any two such vehicles share it.
     */
    val id: String get() = vin.ifEmpty { stockNumber }

    /** Photo URLs for the gallery viewer. */
    val galleryURLs: List<String>
        get() {
            // Keeps only entries that start with "http", which also admits "https"; relative paths
            // and other schemes are dropped.
            var urls = photos.orEmpty().filter { it.startsWith("http") }
            if (urls.isEmpty() && photoURL != null) urls = listOf(photoURL!!)
            // Caps the gallery at eight entries, so twelve valid photos yield the first eight in
            // stored order.
            return urls.take(8)
        }

    /** Polished dealer-friendly title, falling back to a clean baseline. */
    val title: String
        get() = ScriptPolish.dealerTitle(this) ?: listOf(year, make, displayModel, displayTrim)
            .filter { it.isNotEmpty() }.joinToString(" ")

    /** Short variant of [title]. */
    val shortTitle: String
        get() = ScriptPolish.dealerTitle(this, omitTrim = true)
            ?: listOf(year, make, displayModel.ifEmpty { baseModel(model) })
                .filter { it.isNotEmpty() }.joinToString(" ")

    /** Exterior color plus title, e.g. "Carmine Red 911 Carrera GTS". */
    val colorAndTitle: String get() {
        // The title can be empty when no polished title exists and year, make, model and trim are
        // all blank. It then becomes "car" so the phrase still reads.
        val t = title.ifEmpty { "car" }
        // With color "Blue" and title "2026 Alpha" this returns "Blue 2026 Alpha"; with no color
        // it returns the title alone.
        return if (exteriorColor.isEmpty()) t else "$exteriorColor $t"
    }

    /**
     * The DealerTrim spec overrides the trim field whenever it is non-empty; an empty DealerTrim
     * falls back to trim just like a missing one. displayTrim and displayModel both read this, so
     * they always judge the same text.
     */
    private val rawTrim: String
        get() = specs["DealerTrim"].orEmpty().ifEmpty { trim }

    /** Trim cleaned for display: only the part before "/", Mercedes names re-spaced
     *  (EQE350 → EQE 350, 4matic → 4MATIC), and the base model dropped when it's shown
     *  on its own. */
    val displayTrim: String
        get() {
            // Case-insensitive substring test on make, so any make containing that word gets the
            // re-spacing below.
            val mercedes = make.lowercase().contains("mercedes")
            // baseModel keeps an "X-Class" name whole when the part before "-Class" is a single
            // character. For such models the strip below compares against the full name.
            val ourModel = baseModel(model)
            // Everything after the first "/" is discarded. A trim with no slash is kept whole, and
            // an empty trim gives an empty lead.
            val lead = rawTrim.split("/").first().trim()
            var t: String
            if (mercedes) {
                // Inserts a space between one to three capitals and a following run of two or
                // three digits. The lookahead leaves longer digit runs alone, so "AB1234" is
                // unchanged, and lowercase letters never match.
                t = lead.replace(Regex("([A-Z]{1,3})(\\d{2,3})(?![0-9])"), "$1 $2")
                // The match ignores case, so any spelling of the word is normalised to the
                // upper-case form. It runs after the spacing step, which needs capitals before
                // digits and so never splits this word.
                t = t.replace(Regex("4matic", RegexOption.IGNORE_CASE), "4MATIC")
            } else {
                t = lead
            }
            // Strip the base model out of the trim (shown as its own piece).
            if (ourModel.isNotEmpty() && t.lowercase().startsWith("${ourModel.lowercase()} ") &&
                displayModel.isNotEmpty()) {
                // Drops the base name plus its trailing space: model "Alpha" with trim "Alpha
                // Sport" gives "Sport". The displayModel check matters. When displayModel is
                // empty, the trim is the only place the base name appears, so it stays: model
                // "ZX-Class" with trim "ZX 40" keeps "ZX 40".
                t = t.drop(ourModel.length + 1)
            }
            // The result can be empty when both trim and DealerTrim are blank; the title fallbacks
            // filter such pieces out.
            return t
        }

    /** Model for display; empty when a "-Class" model's trim already starts with its base
     *  name (e.g. "SLC-Class" with trim "SLC 43 4MATIC"). */
    val displayModel: String
        get() {
            // core is the model with "-Class" removed, or the full model when removing it would
            // leave fewer than two characters.
            val core = baseModel(model)
            // Upper-cased and reduced to letters and digits so spacing and punctuation don't
            // matter: "ZX 40 plus" becomes "ZX40PLUS".
            val tr = rawTrim.uppercase().filter { it.isLetterOrDigit() }
            // SLC -Class + trim "SLC 43 4MATIC": base and model would repeat
            if (model.endsWith("-Class") && core.length >= 2 &&
                (tr.startsWith(core.uppercase()) || tr.startsWith("AMG${core.uppercase()}"))) return ""
            // Models without "-Class", or whose trim doesn't begin with the base name (optionally
            // after "AMG"), are shown unchanged. For "Q-Class" with trim "Q 50", core stays
            // "Q-Class" because "Q" is too short, "Q50" doesn't start with "Q-CLASS", and so
            // "Q-Class" is returned. When "" is returned, shortTitle falls back to baseModel, so
            // "ZX-Class" shows as "ZX".
            return model
        }


    /**
     * Copy with one spec added or replaced.
     */
    fun withSpec(key: String, value: String): Vehicle = copy(specs = specs + (key to value))

    /**
     * Only the exact spec value "true" counts; "True", "yes" or a missing key all read as not
     * certified.
     */
    val isCertified: Boolean get() = specs["Certified"] == "true"
    /**
     * Each call scans the five samples by id. Any vehicle whose id equals a sample's id counts as
     * demo, whatever its other fields hold.
     */
    val isDemo: Boolean get() = samples.any { it.id == id }

    /** `true` when [line] is listed in [unverified]. */
    fun isUnverified(line: String): Boolean = unverified?.contains(line) == true

    /**
     * Fills empty fields from [other]. Never overwrites data the receiver already has.
     */
    fun merged(other: Vehicle): Vehicle {
        // copy() duplicates the field values, but the features and photo lists and the specs map
        // are shared references, not duplicated. stockNumber, seatRows, photos and unverified are
        // never touched below, so they always keep the receiver's values.
        val m = copy()
        // Only an empty string yields to the other value; a value of " " counts as present and
        // blocks the other's.
        fun take(mine: String, theirs: String) = mine.ifEmpty { theirs }
        m.vin = take(m.vin, other.vin)
        m.year = take(m.year, other.year)
        m.make = take(m.make, other.make)
        m.model = take(m.model, other.model)
        m.trim = take(m.trim, other.trim)
        m.bodyStyle = take(m.bodyStyle, other.bodyStyle)
        m.exteriorColor = take(m.exteriorColor, other.exteriorColor)
        m.interiorColor = take(m.interiorColor, other.interiorColor)
        m.engineCylinders = take(m.engineCylinders, other.engineCylinders)
        m.displacementL = take(m.displacementL, other.displacementL)
        m.horsepower = take(m.horsepower, other.horsepower)
        m.fuelType = take(m.fuelType, other.fuelType)
        m.electrification = take(m.electrification, other.electrification)
        m.transmission = take(m.transmission, other.transmission)
        m.drivetrain = take(m.drivetrain, other.drivetrain)
        m.turbo = take(m.turbo, other.turbo)
        m.seats = take(m.seats, other.seats)
        m.doors = take(m.doors, other.doors)
        // Features are taken as a whole list, never combined: a non-empty receiver list wins even
        // if the other's is longer.
        if (m.features.isEmpty()) m.features = other.features
        // Tests for null, not emptiness, so an empty-string photoURL on the receiver stays and
        // hides the other's URL.
        if (m.photoURL == null) m.photoURL = other.photoURL
        // specs: the receiver's values win on conflict.
        m.specs = other.specs + m.specs
        // The specs are merged with the receiver winning: other specs {Miles: 5, Certified: true}
        // and receiver specs {Miles: 9} give {Miles: 9, Certified: true}.
        return m
    }

    /**
     * Every string field is written even when empty, so fromJson reads the same value back. The
     * three nullable fields are omitted when null and written otherwise, so an empty photos list
     * becomes [] and reloads as empty rather than null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("vin", vin)
        put("stockNumber", stockNumber)
        put("year", year)
        put("make", make)
        put("model", model)
        put("trim", trim)
        put("bodyStyle", bodyStyle)
        put("exteriorColor", exteriorColor)
        put("interiorColor", interiorColor)
        put("engineCylinders", engineCylinders)
        put("displacementL", displacementL)
        put("horsepower", horsepower)
        put("fuelType", fuelType)
        put("electrification", electrification)
        put("transmission", transmission)
        put("drivetrain", drivetrain)
        put("turbo", turbo)
        put("seats", seats)
        put("seatRows", seatRows)
        put("doors", doors)
        // Always written, with an empty list as [].
        put("features", JSONArray().apply { features.forEach { put(it) } })
        // Spec values go out as strings, which is how fromJson reads them back.
        put("specs", JSONObject().apply { specs.forEach { (k, v) -> put(k, v) } })
        // An empty-string photoURL is written as "", but fromJson turns "" into null, so it comes
        // back as null.
        photoURL?.let { put("photoURL", it) }
        photos?.let { p -> put("photos", JSONArray().apply { p.forEach { put(it) } }) }
        unverified?.let { u -> put("unverified", JSONArray().apply { u.forEach { put(it) } }) }
    }

    /**
     * Companion properties initialise top to bottom, so samples must stay after the five vehicles
     * it lists. Placed earlier, it would capture them before they were assigned.
     */
    companion object {
        // Demo vehicles.

        val sample = Vehicle(
            vin = "WP000000000000000",
            stockNumber = "P911GT",
            year = "2026",
            make = "Porsche",
            model = "911",
            trim = "Carrera GTS",
            bodyStyle = "Coupe",
            exteriorColor = "Carmine Red",
            interiorColor = "Black Race-Tex",
            engineCylinders = "6",
            displacementL = "3.6",
            horsepower = "532",
            fuelType = "Gasoline",
            electrification = "T-Hybrid",
            transmission = "8-speed PDK",
            drivetrain = "RWD",
            turbo = "Yes",
            seats = "4",
            doors = "2",
            features = listOf(
                "Out back is a 3.6-liter flat-six with an electric motor, making 532 horsepower. It's the first hybrid 911 ever.",
                "It does 0 to 60 in 2.9 seconds and tops out at 194 mph.",
                "The turbocharger is electric, so there's basically no turbo lag.",
                "The hybrid battery is about the size of a regular car battery, so you'd never know it's there.",
                "Rear-axle steering is standard, so it turns tighter in a parking lot and stays planted at speed.",
                "The Sport Chrono Package puts a drive-mode dial right on the steering wheel.",
                "It has LED Matrix headlights that shape the high beams around oncoming cars.",
                "Active air flaps up front close at speed, so it slips through the air.",
                "It has a front-axle lift, so you can clear driveways and speed bumps.",
                "It rides on 20-inch wheels up front and wider 21s in back, with center-lock hubs like a race car.",
                "Those yellow calipers mean Porsche Ceramic Composite Brakes.",
                "The light bar across the back runs the full width of the car.",
                "The sport exhaust opens up with one button, and you'll want to press it.",
                "The 18-way Adaptive Sport Seats Plus are heated and ventilated.",
                "The start button is on the left of the steering wheel, a nod to Porsche's Le Mans history.",
                "It has a heated GT sport steering wheel wrapped in Race-Tex.",
                "It has a 12.6-inch curved digital gauge cluster and a 10.9-inch center screen.",
                "It has wireless Apple CarPlay.",
                "It has Burmester High-End Surround Sound.",
                "It has a wireless charging pad in the console.",
                "The Sport Chrono stopwatch sits right on top of the dash.",
                "Adaptive cruise control keeps your distance on the freeway.",
                "It has a surround-view camera for tight parking spots.",
                "It has blind-spot monitoring.",
                "There's a trunk up front, perfect for a weekend bag.",
            ),
            specs = mapOf("Miles" to "9", "DealerModel" to "911", "DealerTrim" to "Carrera GTS"),
        )

        /**
         * No trim and no DealerTrim, so displayTrim is empty and the fallback title ends at the
         * model.
         */
        val sampleBMW = Vehicle(
            vin = "WB000000000000001",
            stockNumber = "BMWM5",
            year = "2027",
            make = "BMW",
            model = "M5",
            bodyStyle = "Sedan",
            exteriorColor = "Black Sapphire Metallic",
            interiorColor = "Kyalami Orange and Black Merino Leather",
            engineCylinders = "8",
            displacementL = "4.4",
            horsepower = "717",
            fuelType = "Gasoline",
            electrification = "PHEV",
            transmission = "8-speed M Steptronic",
            drivetrain = "AWD",
            turbo = "Yes",
            seats = "5",
            doors = "4",
            features = listOf(
                "Under the hood is a 4.4-liter twin-turbo V8 with an electric motor, making 717 horsepower. It's the first plug-in hybrid M5 ever.",
                "It does 0 to 60 in 3.4 seconds.",
                "It can run your daily errands on electricity alone.",
                "M xDrive all-wheel drive can switch to rear-wheel drive when you want to play.",
                "Rear-wheel steering is standard, so a big sedan parks like a small one.",
                "The two red M buttons on the steering wheel save your favorite setups.",
                "It has the M Carbon Exterior Package.",
                "The M Shadowline headlights give the front a darker, meaner look.",
                "The kidney grille lights up at night.",
                "It rides on 20-inch M wheels up front and 21s in back.",
                "Look at the body: the fenders are much wider than a regular 5 Series.",
                "It has four tailpipes, and the M Sport exhaust sounds as good as it looks.",
                "The M Multifunction seats are heated and ventilated, with memory settings.",
                "It has a heated steering wheel.",
                "It has the BMW Curved Display, a 12.3-inch gauge cluster and a 14.9-inch touchscreen under one piece of glass.",
                "The head-up display puts your speed right on the windshield.",
                "It has an 18-speaker Bowers & Wilkins sound system.",
                "It has a wireless charging pad in the console.",
                "It has four-zone climate control, so the back seat sets its own temperature.",
                "Adaptive cruise control can stop and go with traffic for you.",
                "It has 3D surround-view cameras for parking.",
                "It has blind-spot monitoring.",
                "The back seat has real legroom for adults.",
                "The trunk holds 16.5 cubic feet, so it still does the airport run.",
            ),
            specs = mapOf("Miles" to "11", "DealerModel" to "M5"),
        )

        /**
         * DealerTrim is absent, so rawTrim reads trim. The make passes the re-spacing check, but
         * the regex leaves this trim as is because its letters and digits are already separated by
         * spaces. The model keeps its full name, as in the "Q-Class" case.
         */
        val sampleMercedes = Vehicle(
            vin = "W1000000000000002",
            stockNumber = "MBG63",
            year = "2027",
            make = "Mercedes-Benz",
            model = "G-Class",
            trim = "AMG G 63",
            bodyStyle = "SUV",
            exteriorColor = "MANUFAKTUR Sea Blue Metallic",
            interiorColor = "Tartufo Brown and Black Nappa Leather",
            engineCylinders = "8",
            displacementL = "4.0",
            horsepower = "577",
            fuelType = "Gasoline",
            transmission = "9-speed automatic",
            drivetrain = "AWD",
            turbo = "Yes",
            seats = "5",
            doors = "4",
            features = listOf(
                "Under the hood is a hand-built 4.0-liter twin-turbo V8 making 577 horsepower and 627 lb-ft of torque.",
                "It does 0 to 60 in 4.2 seconds, in something shaped like this.",
                "One technician builds each engine by hand and signs it.",
                "It has three locking differentials for when the trail gets rough.",
                "It can tow up to 7,000 pounds.",
                "Up front, you get the AMG grille with vertical bars and round LED headlights.",
                "The turn signal lights sit on top of the fenders, just like the original.",
                "It rides on 22-inch AMG forged wheels.",
                "The exhaust pipes exit right under the doors, on both sides.",
                "It has running boards for an easy step up.",
                "The exterior door handles still use a push button, and the doors close with a click like a bank vault.",
                "The spare tire rides on the back door, a G-Class signature.",
                "The Nappa leather seats are heated and ventilated, with massage up front.",
                "It has a heated steering wheel.",
                "It has two 12.3-inch screens side by side under one piece of glass.",
                "It has an 18-speaker Burmester 3D sound system.",
                "The grab handle in front of the passenger has been there since 1979.",
                "It has a sunroof.",
                "Adaptive cruise control keeps your distance on the freeway.",
                "It has cameras all around for parking.",
                "The back seats fold down when you need the whole cargo area.",
            ),
            specs = mapOf("Miles" to "14", "DealerModel" to "AMG G 63"),
        )

        /**
         * The model contains spaces but no "-Class" suffix, so baseModel and displayModel both
         * return it unchanged. With trim empty, the fallback title is year, make and model.
         */
        val sampleHonda = Vehicle(
            vin = "JH000000000000003",
            stockNumber = "HCTR",
            year = "2026",
            make = "Honda",
            model = "Civic Type R",
            bodyStyle = "Hatchback",
            exteriorColor = "Championship White",
            interiorColor = "Red and Black Suede-Effect Fabric",
            engineCylinders = "4",
            displacementL = "2.0",
            horsepower = "315",
            fuelType = "Gasoline",
            transmission = "6-speed manual",
            drivetrain = "FWD",
            turbo = "Yes",
            seats = "4",
            doors = "4",
            features = listOf(
                "Under the hood is a 2.0-liter turbo four-cylinder making 315 horsepower, and it only comes with a six-speed manual.",
                "The transmission rev-matches your downshifts for you.",
                "A limited-slip differential helps it pull hard out of corners.",
                "The adaptive suspension firms up or relaxes with the drive mode.",
                "It has four drive modes, including +R for the track.",
                "Up front, the vent in the hood is real, and it pulls heat out of the engine bay.",
                "It rides on 19-inch matte black wheels with Michelin Pilot Sport 4S tires.",
                "Those red calipers are Brembo four-piston brakes.",
                "The body is wider than a regular Civic's, with flared fenders.",
                "The rear spoiler is there for a reason: it adds real downforce.",
                "It has three exhaust tips right in the center.",
                "The red sport seats hold you in place through the corners.",
                "The aluminum shift knob is a Type R tradition.",
                "It has a 10.2-inch digital gauge display with shift lights across the top.",
                "It has a 9-inch touchscreen with wireless Apple CarPlay and Android Auto.",
                "It has a 12-speaker Bose sound system.",
                "It has a wireless charging pad in the console.",
                "Every Type R gets a numbered plate on the dash.",
                "Honda LogR is a built-in data logger that records your lap times.",
                "Adaptive cruise control keeps your distance on the freeway.",
                "It has blind-spot monitoring.",
                "There's 24.5 cubic feet of cargo space under the hatch.",
                "The back seats fold down, so it still hauls like a hatchback.",
            ),
            specs = mapOf("Miles" to "8", "DealerModel" to "Civic Type R"),
        )

        /**
         * No trim or DealerTrim here either, so the fallback title joins only year, make and
         * model.
         */
        val sampleToyota = Vehicle(
            vin = "JT000000000000004",
            stockNumber = "TLC250",
            year = "2026",
            make = "Toyota",
            model = "Land Cruiser",
            bodyStyle = "SUV",
            exteriorColor = "Heritage Blue",
            interiorColor = "Black SofTex",
            engineCylinders = "4",
            displacementL = "2.4",
            horsepower = "326",
            fuelType = "Gasoline",
            electrification = "Hybrid",
            transmission = "8-speed automatic",
            drivetrain = "4WD",
            turbo = "Yes",
            seats = "5",
            doors = "4",
            features = listOf(
                "Under the hood is the turbocharged i-FORCE MAX hybrid, making 326 horsepower and 465 lb-ft of torque.",
                "Full-time four-wheel drive is standard.",
                "It has locking center and rear differentials for when the trail gets rough.",
                "Crawl Control handles the throttle and brakes off-road, so you just steer.",
                "The front sway bar disconnects with a button for more wheel travel off-road.",
                "It can tow up to 6,000 pounds.",
                "Up front, the grille spells out TOYOTA, just like the classic Land Cruisers.",
                "It has color-selectable LED fog lights, white or amber.",
                "The two-tone paint up top is another throwback.",
                "It rides on 18-inch wheels with all-terrain tires.",
                "It has skid plates underneath to protect it on the trail.",
                "It has a power liftgate, and the glass opens on its own.",
                "The front seats are heated and ventilated.",
                "It has a heated steering wheel.",
                "It has a 12.3-inch touchscreen and a 12.3-inch digital gauge cluster.",
                "It has wireless Apple CarPlay and Android Auto.",
                "It has a 14-speaker JBL sound system.",
                "It has a wireless charging pad in the console.",
                "There's a 2,400-watt power outlet built in, enough to run a campsite.",
                "Multi-Terrain Select sets it up for mud, sand or rocks with one dial.",
                "From the driver's seat, the Multi-Terrain Monitor screen shows the trail under the front tires.",
                "Toyota Safety Sense 3.0 is standard.",
                "It has blind-spot monitoring.",
                "The back seats fold flat for bikes, coolers and camping gear.",
            ),
            specs = mapOf("Miles" to "12", "DealerModel" to "Land Cruiser"),
        )

        /** The five demo builds; [isDemo] matches against these. */
        val samples: List<Vehicle> =
            listOf(sample, sampleBMW, sampleMercedes, sampleHonda, sampleToyota)

        /** "SLC-Class" -> "SLC"; keeps the full name when the base would be under two characters. */
        fun baseModel(model: String): String {
            // Only the exact suffix "-Class" is recognised; a lowercase "-class" is returned
            // unchanged.
            if (!model.endsWith("-Class")) return model
            // dropLast(6) removes exactly the six characters of "-Class".
            val core = model.dropLast(6)
            // "ZX-Class" becomes "ZX", but "Q-Class" stays "Q-Class" because "Q" is one character.
            return if (core.length >= 2) core else model
        }

        // JSON round-trip.

        private fun JSONObject.stringList(k: String): List<String>? {
            // A missing key, a JSON null or a non-array value all give null. This lets photos and
            // unverified keep their null-versus-empty distinction.
            val a = optJSONArray(k) ?: return null
            // Elements are read in index order as strings.
            return (0 until a.length()).map { a.optString(it, "") }
        }

        /**
         * No key is required: every absent field falls back to the constructor's empty default.
         */
        fun fromJson(o: JSONObject): Vehicle {
            // A missing or non-object specs member yields an empty map.
            val s = o.optJSONObject("specs")
            // Each value is read as a string, so a boolean true stored by another writer still
            // reads as "true" and satisfies isCertified.
            val specs = buildMap { s?.keys()?.forEach { put(it, s.optString(it, "")) } }
            // has plus isNull turn both a missing key and an explicit JSON null into "", never
            // into the text "null".
            fun JSONObject.str(k: String) = if (has(k) && !isNull(k)) optString(k, "") else ""
            // photoURL maps "" back to null, while the string fields stay "" and the list fields
            // stay null when their keys are absent.
            return Vehicle(
                vin = o.str("vin"),
                stockNumber = o.str("stockNumber"),
                year = o.str("year"),
                make = o.str("make"),
                model = o.str("model"),
                trim = o.str("trim"),
                bodyStyle = o.str("bodyStyle"),
                exteriorColor = o.str("exteriorColor"),
                interiorColor = o.str("interiorColor"),
                engineCylinders = o.str("engineCylinders"),
                displacementL = o.str("displacementL"),
                horsepower = o.str("horsepower"),
                fuelType = o.str("fuelType"),
                electrification = o.str("electrification"),
                transmission = o.str("transmission"),
                drivetrain = o.str("drivetrain"),
                turbo = o.str("turbo"),
                seats = o.str("seats"),
                seatRows = o.str("seatRows"),
                doors = o.str("doors"),
                features = o.stringList("features").orEmpty(),
                specs = specs,
                photoURL = o.str("photoURL").ifEmpty { null },
                photos = o.stringList("photos"),
                unverified = o.stringList("unverified"),
            )
        }

        /**
         * Serialises each vehicle in list order; an empty list gives "[]".
         */
        fun listToJson(cars: List<Vehicle>): String {
            val a = JSONArray()
            cars.forEach { a.put(it.toJson()) }
            return a.toString()
        }

        /**
         * Any exception, from malformed text or from reading an entry, returns an empty list.
         * Callers therefore cannot tell bad input from an empty saved list.
         */
        fun listFromJson(json: String): List<Vehicle> = try {
            // Array elements that aren't JSON objects are skipped one by one, while a failure
            // anywhere else drops the whole result.
            val a = JSONArray(json)
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::fromJson) }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
