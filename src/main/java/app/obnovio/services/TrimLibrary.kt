/*
 * Turns a Vehicle into a short list of highlight sentences, using a table of Audi models held in
 * memory with no lookup elsewhere. Each private builder returns one Model for a key and its model
 * years, and audi gathers all of them the first time it is read. highlights rejects cars whose
 * make is not Audi and years that do not parse, normalizes the model string through key, remaps a
 * few e-tron keys using words from the trim, and looks up the single entry for that key and year.
 * It then builds a padded token string from the trim, the dealer trim and an engine-size token.
 * From that string it filters the powertrain lines by drivetrain or token and picks the first trim
 * entry whose tokens all appear. It returns the trim bullets followed by the powertrain lines,
 * with repeats dropped.
 */
package app.obnovio.services

import app.obnovio.model.Vehicle
import java.io.IOException

/**
 * On-device library of Audi powertrain and trim facts, used to build short highlight bullets
 * for a car without any remote lookup.
 */
object TrimLibrary {

    /**
     * One model-year entry. highlights compares key with the output of key(), after the e-tron
     * remapping, and checks the car's year against years, so one key can have several entries as
     * long as their year lists do not overlap. Trim entries are tried in list order and the first
     * whose tokens all appear wins. A more specific trim must therefore come before any trim whose
     * tokens are a subset of it: premium plus goes before premium, because " premium " also occurs
     * inside " premium plus ". An empty token list matches every car.
     */
    data class Model(
        val key: String,
        val years: List<Int>,
        val powertrain: List<Pair<String, String?>>, // (line, filter: null = always, "awd"/"rwd" = drivetrain only, else a trim token)
        val trims: List<Pair<List<String>, List<String>>> // (tokens all required, bullets)
    )

    // ── Q8 ──
    private fun buildQ8Model2026() = Model("q8", listOf(2026), listOf(
        "It's the Q8 55 TFSI with a 3.0-liter turbocharged V6 and 48-volt mild-hybrid assist." to null,
        "That V6 makes 335 horsepower and 369 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in about 5.5 seconds." to null,
        "quattro all-wheel drive is standard." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has all-wheel steering, so it turns tighter in parking lots and stays planted at speed.",
            "You get a head-up display projected on the windshield.",
            "The front contour seats have massage and ventilation.",
            "It's trimmed in Valcona leather.",
            "It has adaptive air suspension.",
            "It has the Bang & Olufsen 3D sound system with 17 speakers.",
            "It has OLED taillights and four-zone climate control.",
            "Remote Park Assist Plus can park it for you."
        ),
        listOf("premium plus") to listOf(
            "It has adaptive air suspension.",
            "It has the Bang & Olufsen 3D sound system with 17 speakers.",
            "The front seats are ventilated, and the rear seats are heated.",
            "It has four-zone automatic climate control.",
            "It has power soft-close doors and dual-pane acoustic glass for a quiet cabin.",
            "The top-view camera gives you a virtual 360-degree view.",
            "It rides on 21-inch wheels with Matrix-design LED headlights."
        ),
        listOf("premium") to listOf(
            "It rolls on 21-inch wheels.",
            "It has Matrix-design LED headlights.",
            "It has an adaptive damping suspension.",
            "You get a full panoramic sunroof.",
            "It has the 12.3-inch Audi virtual cockpit plus and dual MMI touchscreens."
        )
    ))

    /**
     * Entry for the 2025 Q8. Every powertrain line has a null filter, so any matched 2025 Q8 gets
     * all four, whatever its drivetrain or engine size. The order prestige, premium plus, premium
     * keeps a Premium Plus car out of the premium bullets. Its padded trim " premium plus "
     * contains " premium " but not " prestige ", and premium plus is checked first. A trim naming
     * none of the three matches nothing, and the car gets only the four powertrain lines.
     */
    private fun buildQ8Model2025() = Model("q8", listOf(2025), listOf(
        "It's the Q8 55 TFSI with a 3.0-liter turbocharged V6 and 48-volt mild-hybrid assist." to null,
        "That V6 makes 335 horsepower and 369 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in about 5.5 seconds." to null,
        "quattro all-wheel drive is standard." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has HD Matrix-design LED headlights with Audi laser light.",
            "It has comfort adaptive air suspension.",
            "You get a head-up display.",
            "The front seats have massage and ventilation, in Valcona leather.",
            "It has the Bang & Olufsen 3D sound system with 17 speakers.",
            "It has power soft-close doors and heated rear seats.",
            "Remote Park Assist Plus can park it for you."
        ),
        listOf("premium plus") to listOf(
            "It has the Bang & Olufsen 3D sound system with 17 speakers.",
            "The front seats are ventilated.",
            "It has four-zone automatic climate control.",
            "The top-view camera gives you a virtual 360-degree view.",
            "It has a heated steering wheel and wireless phone charging."
        ),
        listOf("premium") to listOf(
            "It rolls on 21-inch wheels.",
            "It has Matrix-design LED headlights.",
            "It has an adaptive damping suspension.",
            "You get a full panoramic sunroof.",
            "It has the 12.3-inch Audi virtual cockpit plus and dual MMI touchscreens."
        )
    ))

    // ── Q7 (3-row) ──
    private fun buildQ7Model2026() = Model("q7", listOf(2026), listOf(
        "The 2.0-liter turbo makes 261 horsepower and 273 lb-ft of torque." to "45",
        "It does 0 to 60 in about 6.7 seconds." to "45",
        "The 3.0-liter turbocharged V6 with mild-hybrid assist makes 335 horsepower and 369 lb-ft." to "55",
        "It does 0 to 60 in about 5.5 seconds." to "55",
        "quattro all-wheel drive and three rows of seating are standard." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has all-wheel steering.",
            "You get a head-up display.",
            "The front contour seats have massage and ventilation, in Valcona leather.",
            "It has OLED taillights.",
            "It has adaptive air suspension.",
            "It has the Bang & Olufsen 3D sound system.",
            "It has power soft-close doors and four-zone climate control.",
            "Remote Park Assist Plus can park it for you."
        ),
        listOf("premium plus", "55") to listOf(
            "It has adaptive air suspension.",
            "It has the Bang & Olufsen 3D sound system.",
            "The front seats are ventilated, and the rear seats are heated.",
            "It has four-zone automatic climate control.",
            "It has power soft-close doors and dual-pane acoustic glass.",
            "The top-view camera gives you a virtual 360-degree view.",
            "It rides on 20-inch wheels."
        ),
        listOf("premium plus", "45") to listOf(
            "It has the Bang & Olufsen 3D sound system.",
            "It rides on 20-inch wheels.",
            "The top-view camera gives you a virtual 360-degree view.",
            "It has a heated steering wheel.",
            "You get a panoramic sunroof and three-zone climate control."
        ),
        listOf("premium") to listOf(
            "It has three rows, and the third row folds at the push of a button.",
            "You get a panoramic sunroof.",
            "It has three-zone automatic climate control.",
            "It has the 12.3-inch Audi virtual cockpit plus and dual MMI touchscreens."
        )
    ))

    /**
     * Entry for the 2025 Q7. The first four powertrain lines are keyed to the tokens 45 and 55,
     * which usually come from the engine size. Example: displacementL "2.0" with trim "Premium"
     * adds " 45 " to the tokens. The output is the four premium bullets, then the two 45 lines and
     * the null-filtered line, seven in all. With a blank displacementL and no 45 or 55 in the trim
     * text, only the null-filtered line is left. Unlike 2026, premium plus here has a single
     * token, so engine size does not affect the trim choice.
     */
    private fun buildQ7Model2025() = Model("q7", listOf(2025), listOf(
        "The 2.0-liter turbo makes 261 horsepower and 273 lb-ft of torque." to "45",
        "It does 0 to 60 in about 6.7 seconds." to "45",
        "The 3.0-liter turbocharged V6 with mild-hybrid assist makes 335 horsepower and 369 lb-ft." to "55",
        "It does 0 to 60 in about 5.5 seconds." to "55",
        "quattro all-wheel drive and three rows of seating are standard." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has HD Matrix-design LED headlights with Audi laser light.",
            "It has comfort adaptive air suspension.",
            "You get a head-up display.",
            "The front contour seats have massage and ventilation, in Valcona leather.",
            "It has the Bang & Olufsen 3D sound system.",
            "It has four-zone climate control and heated rear seats.",
            "It has power soft-close doors.",
            "Remote Park Assist Plus can park it for you."
        ),
        listOf("premium plus") to listOf(
            "It has the Bang & Olufsen 3D sound system.",
            "It rides on 20-inch wheels.",
            "The top-view camera gives you a virtual 360-degree view.",
            "It has a heated steering wheel and wireless phone charging."
        ),
        listOf("premium") to listOf(
            "It has three rows, and the third row folds at the push of a button.",
            "You get a panoramic sunroof.",
            "It has three-zone automatic climate control.",
            "It has the 12.3-inch Audi virtual cockpit plus and dual MMI touchscreens."
        )
    ))

    // ── SQ7 / SQ8 / RS Q8 ──
    private fun buildSq7Model() = Model("sq7", listOf(2025, 2026), listOf(
        "It has a 4.0-liter twin-turbo V8 with mild-hybrid assist." to null,
        "That V8 makes 500 horsepower and 568 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in about 4.0 seconds." to null,
        "Three rows of seating are standard." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has HD Matrix-design LED headlights with Audi laser light.",
            "You get a head-up display.",
            "The front seats have massage and ventilation, and the rear seats are heated.",
            "It has all-wheel steering.",
            "It has power soft-close doors.",
            "It has the Bang & Olufsen 3D sound system.",
            "Remote Park Assist Plus can park it for you."
        ),
        listOf("premium plus") to listOf(
            "It has all-wheel steering.",
            "It has a sport-tuned adaptive air suspension.",
            "It rides on 21-inch wheels.",
            "It has the Bang & Olufsen 3D sound system.",
            "It has four-zone automatic climate control.",
            "The top-view camera gives you a virtual 360-degree view."
        )
    ))

    /**
     * Covers both 2025 and 2026 with one entry, because years holds both. There is no premium
     * entry, so an SQ8 whose trim says only Premium matches no trim and gets just the three V8
     * lines. A Q8 e-tron whose trim contains SQ8 never reaches this entry. Its key is remapped to
     * sq8etron, and since that key is not sq8, the lookup goes to the separate SQ8 e-tron entry.
     */
    private fun buildSq8Model() = Model("sq8", listOf(2025, 2026), listOf(
        "It has a 4.0-liter twin-turbo V8 with mild-hybrid assist." to null,
        "That V8 makes 500 horsepower and 568 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in about 4.0 seconds." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has HD Matrix-design LED headlights with Audi laser light.",
            "You get a head-up display.",
            "The front seats have massage and ventilation, and the rear seats are heated.",
            "It rolls on 22-inch wheels.",
            "It has all-wheel steering.",
            "It has power soft-close doors and dual-pane acoustic glass.",
            "It has the Bang & Olufsen 3D sound system with 17 speakers.",
            "Remote Park Assist Plus can park it for you."
        ),
        listOf("premium plus") to listOf(
            "It rolls on 22-inch wheels.",
            "It has all-wheel steering.",
            "It has a sport adaptive air suspension.",
            "It has the Bang & Olufsen 3D sound system with 17 speakers.",
            "The S sport seats have diamond stitching.",
            "It has four-zone climate control and a top-view 360-degree camera."
        )
    ))

    /**
     * The only trim entry has an empty token list, and all() over an empty list is true. Every RS
     * Q8 of 2025 or 2026 therefore gets the seven bullets, whatever its trim says. They are
     * followed by the three null-filtered powertrain lines, ten sentences in all.
     */
    private fun buildRsq8Model() = Model("rsq8", listOf(2025, 2026), listOf(
        "It's the most powerful gas engine Audi has ever built: a 4.0-liter twin-turbo V8." to null,
        "That V8 makes 631 horsepower and 627 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in just 3.4 seconds." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It has carbon-ceramic brakes with 10-piston front calipers.",
            "It has all-wheel steering.",
            "It has electromechanical active roll stabilization.",
            "Its adaptive air suspension can raise or lower the ride height.",
            "It has HD Matrix-design LED headlights with Audi laser light.",
            "It has the Bang & Olufsen 3D sound system with 17 speakers.",
            "It rolls on 22-inch wheels."
        )
    ))

    // ── Q8 e-tron (electric) ──
    private fun buildQ8EtronModel2025() = Model("q8etron", listOf(2025), listOf(
        "It's all-electric, with dual motors making up to 402 horsepower in boost." to null,
        "It does 0 to 60 in about 5.4 seconds." to null,
        "It has an EPA-estimated range of up to 272 miles from a 114-kWh battery." to null
    ), listOf(
        listOf("prestige") to listOf(
            "You get a head-up display.",
            "The front seats have massage and ventilation.",
            "It has power soft-close doors.",
            "It has the Bang & Olufsen 3D sound system with 16 speakers.",
            "It has adaptive air suspension.",
            "Remote Park Assist Plus can park it for you."
        ),
        listOf("premium plus") to listOf(
            "It has the Bang & Olufsen 3D sound system with 16 speakers.",
            "The front seats are ventilated, and the rear seats are heated.",
            "It has adaptive air suspension.",
            "The top-view camera gives you a 360-degree view.",
            "It has dual-pane acoustic glass for a whisper-quiet cabin.",
            "It has four-zone climate control."
        ),
        listOf("premium") to listOf(
            "It has adaptive air suspension.",
            "It has four-zone automatic climate control.",
            "It has a heated steering wheel.",
            "You get a panoramic sunroof."
        )
    ))

    // ── SQ8 e-tron ──
    private fun buildSq8EtronModel2025() = Model("sq8etron", listOf(2025), listOf(
        "It has three electric motors making up to 496 horsepower and 718 lb-ft of torque." to null,
        "It does 0 to 60 in about 4.2 seconds, with up to 242 miles of range." to null
    ), listOf(
        listOf("prestige") to listOf(
            "You get a head-up display.",
            "It has power soft-close doors.",
            "It has a sport-tuned adaptive air suspension.",
            "Remote Park Assist Plus can park it for you."
        ),
        listOf("premium plus") to listOf(
            "It has a sport-tuned adaptive air suspension.",
            "The front sport seats are heated and ventilated, and the rear seats are heated.",
            "It has the Bang & Olufsen sound system.",
            "It has four-zone climate control and a 360-degree camera."
        )
    ))

    // ── Q3 ──
    private fun buildQ3Model2025() = Model("q3", listOf(2025), listOf(
        "It has a 2.0-liter turbocharged engine making 228 horsepower and 251 lb-ft of torque." to null,
        "It comes standard with quattro all-wheel drive." to null
    ), listOf(
        listOf("premium plus") to listOf(
            "It has the Sonos premium sound system with 15 speakers.",
            "It has a 360-degree top-view camera system.",
            "It has a hands-free power liftgate.",
            "It has driver's seat memory and power-folding, auto-dimming mirrors."
        ),
        listOf("premium") to listOf(
            "It comes with adaptive cruise control and lane centering.",
            "It has heated, power front seats in leather.",
            "It rides on 18-inch wheels."
        )
    ))

    /**
     * Uses the same empty-token pattern as the RS Q8, so every 2026 Q3 gets these five bullets and
     * then three powertrain lines. A 2025 Q3 shares the key q3 but is routed by year to the 2025
     * entry, which has premium plus and premium tokens instead.
     */
    private fun buildQ3Model2026() = Model("q3", listOf(2026), listOf(
        "It's the all-new Q3, with a 2.0-liter turbo making 255 horsepower and 273 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 5.5 seconds." to null,
        "It has quattro all-wheel drive and a 7-speed S tronic dual-clutch transmission." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It has a curved display with an 11.9-inch digital cockpit and a 12.8-inch touchscreen.",
            "It has a panoramic sunroof standard.",
            "It has acoustic front side glass for a quieter cabin.",
            "The rear seat slides and reclines.",
            "It has three-zone automatic climate control."
        )
    ))

    // ── Q4 e-tron (electric) ──
    private fun buildQ4EtronModel2025() = Model("q4etron", listOf(2025), listOf(
        "It's rear-wheel drive with 282 horsepower, does 0 to 60 in 6.3 seconds, and has up to 288 miles of EPA range." to "rwd",
        "It has dual motors with 335 horsepower, does 0 to 60 in 5.0 seconds, and has up to 258 miles of EPA range." to "awd",
        "It has an 82-kWh battery and DC fast-charges from 10 to 80 percent in about 28 minutes." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has an augmented-reality head-up display that projects navigation arrows onto the road ahead.",
            "It has the Sonos premium sound system.",
            "It has a hands-free liftgate, wireless charging and a heated steering wheel."
        ),
        listOf("premium plus") to listOf(
            "It has the Sonos premium sound system.",
            "It has a hands-free power liftgate.",
            "It has acoustic front side glass for a quieter cabin.",
            "It has a heated steering wheel.",
            "It has upgraded LED interior ambient lighting."
        ),
        listOf("premium") to listOf(
            "It has the Audi virtual cockpit plus and MMI Navigation plus standard.",
            "It has adaptive cruise control with lane guidance.",
            "It rides on 19-inch wheels.",
            "It has heated front seats in leather."
        )
    ))

    /**
     * Unlike the 2025 entry, this one has no null-filtered powertrain line, so the powertrain
     * output depends entirely on drivetrain. "Quattro" classifies as awd and yields only the
     * dual-motor line. "RWD" yields only the rear-drive line. A blank or unrecognized drivetrain
     * yields none. There is also no prestige entry, so a 2026 Prestige car with a blank drivetrain
     * returns an empty list.
     */
    private fun buildQ4EtronModel2026() = Model("q4etron", listOf(2026), listOf(
        "It's rear-wheel drive with 282 horsepower, does 0 to 60 in 6.3 seconds, and has up to 288 miles of EPA range." to "rwd",
        "It has dual motors with 335 horsepower, does 0 to 60 in 5.0 seconds, and has up to 258 miles of EPA range." to "awd"
    ), listOf(
        listOf("premium plus") to listOf(
            "It has the Sonos premium sound system.",
            "It has a heated steering wheel.",
            "It has a panoramic moonroof and the Audi virtual cockpit plus."
        ),
        listOf("premium") to listOf(
            "It has the Audi virtual cockpit plus.",
            "It has a panoramic moonroof.",
            "It rides on 19-inch wheels.",
            "It has adaptive cruise control with lane guidance."
        )
    ))

    // ── Q5 ──
    private fun buildQ5Model2025() = Model("q5", listOf(2025), listOf(
        "It's the all-new Q5, with a 2.0-liter turbo making 268 horsepower and 295 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 5.8 seconds." to null,
        "It has quattro all-wheel drive and a 7-speed S tronic dual-clutch transmission." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has adaptive air suspension.",
            "It has a 10.9-inch touchscreen just for the front passenger.",
            "It has digital OLED taillights.",
            "It has ventilated front sport seats and heated rear seats.",
            "It has a head-up display and the Bang & Olufsen 3D sound system.",
            "It has acoustic front door glass for a quieter ride.",
            "It can park itself."
        ),
        listOf("premium plus") to listOf(
            "It has the Bang & Olufsen 3D sound system with 16 speakers.",
            "It has a head-up display.",
            "It has a top-view camera system.",
            "It has adaptive cruise assist, which helps keep you centered in your lane.",
            "It has a heated steering wheel.",
            "It rides on 19-inch wheels."
        ),
        listOf("premium") to listOf(
            "It has the new Audi digital stage, with an 11.9-inch virtual cockpit and a 14.5-inch touchscreen.",
            "It has heated front seats in leather.",
            "It has a 15-watt wireless phone charger."
        )
    ))

    /**
     * Shares the key q5 with the 2025 entry, and the year list decides between them. key strips
     * "sportback", so "Q5 Sportback" also lands here. All four powertrain lines are null-filtered.
     * A Premium Plus car therefore gets six bullets followed by four lines, ten in all.
     */
    private fun buildQ5Model2026() = Model("q5", listOf(2026), listOf(
        "It has a 2.0-liter turbo making 268 horsepower and 295 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 5.8 seconds." to null,
        "It has quattro all-wheel drive and a 7-speed S tronic dual-clutch transmission." to null,
        "Scheduled maintenance for the first 3 years or 30,000 miles is included." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has adaptive air suspension, with off-road modes that raise the ride height.",
            "It has a head-up display and a 10.9-inch passenger touchscreen.",
            "It can park itself, even from your phone.",
            "It has digital OLED taillights.",
            "It has ventilated front sport seats and heated rear seats.",
            "It has a top-view camera with a 3D view.",
            "It has the Bang & Olufsen 3D sound system."
        ),
        listOf("premium plus") to listOf(
            "It has the Bang & Olufsen 3D sound system with 16 speakers.",
            "It has a built-in 4K dashcam.",
            "It has a top-view camera system.",
            "It has adaptive cruise assist, which helps keep you centered in your lane.",
            "It has a heated steering wheel.",
            "It rides on 19-inch wheels and has customizable ambient lighting."
        ),
        listOf("premium") to listOf(
            "It has an 11.9-inch virtual cockpit and a 14.5-inch touchscreen.",
            "It has a panoramic sunroof standard.",
            "The rear seat slides and reclines in a 40/20/40 split.",
            "It has eight-way power front seats with driver memory.",
            "It has remote start through the app."
        )
    ))

    // ── SQ5 ──
    private fun buildSq5Model2025() = Model("sq5", listOf(2025), listOf(
        "It has a 3.0-liter turbocharged V6 making 362 horsepower and 406 lb-ft of torque." to null,
        "It has quattro all-wheel drive and a 7-speed S tronic." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a head-up display and a 10.9-inch passenger touchscreen.",
            "It has digital OLED taillights.",
            "It has ventilated front seats and heated rear seats.",
            "It has the Bang & Olufsen 3D sound system.",
            "It has sport adaptive air suspension.",
            "It has diamond-stitched leather and Dinamica sport seats."
        ),
        listOf("premium plus") to listOf(
            "It has the Bang & Olufsen 3D sound system with 16 speakers.",
            "It has a head-up display.",
            "It has a top-view camera system.",
            "It has sport adaptive air suspension.",
            "It has a heated steering wheel."
        ),
        listOf("premium") to listOf(
            "It has sport adaptive air suspension standard.",
            "It rides on 20-inch wheels.",
            "It has diamond-stitched sport seats in leather and Dinamica.",
            "It has a flat-bottom steering wheel with shift paddles and stainless steel pedals.",
            "It has a sport rear diffuser with quad tailpipes."
        )
    ))

    /**
     * "SQ5 Sportback" also keys to sq5 because key removes "sportback". Both powertrain lines are
     * unfiltered. Example: trim "Premium Plus" matches the second entry, giving five bullets and
     * then two powertrain lines. Trim "Premium" skips prestige and premium plus and matches the
     * last entry, giving six bullets and two lines.
     */
    private fun buildSq5Model2026() = Model("sq5", listOf(2026), listOf(
        "It has a 3.0-liter turbocharged V6 making 362 horsepower and 406 lb-ft of torque." to null,
        "It has quattro all-wheel drive and a 7-speed S tronic." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has massaging and ventilated front seats.",
            "It has a head-up display and a 10.9-inch passenger touchscreen.",
            "It has heated rear seats.",
            "It can park itself from your phone with Park assist pro.",
            "It has digital OLED taillights.",
            "It has the Bang & Olufsen 3D sound system."
        ),
        listOf("premium plus") to listOf(
            "It has the Bang & Olufsen 3D sound system with 16 speakers.",
            "It has a built-in 4K dashcam.",
            "It has a top-view camera system.",
            "It has a heated steering wheel.",
            "It has sport adaptive air suspension."
        ),
        listOf("premium") to listOf(
            "It has sport adaptive air suspension standard.",
            "It rides on 20-inch wheels.",
            "It has diamond-stitched sport seats in leather and Dinamica.",
            "It has carbon fiber interior trim and stainless steel pedals.",
            "It has a flat-bottom steering wheel with shift paddles.",
            "It has a panoramic sunroof."
        )
    ))

    // ── Q6 e-tron ──
    private fun buildQ6EtronModel2025() = Model("q6etron", listOf(2025), listOf(
        "It makes up to 322 horsepower with launch control and does 0 to 60 in 6.3 seconds." to "rwd",
        "It has dual motors with up to 456 horsepower with launch control and does 0 to 60 in 4.9 seconds." to "awd",
        "It has a 100-kWh battery on an 800-volt system for fast charging." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a 10.9-inch touchscreen just for the front passenger.",
            "It has adaptive air suspension.",
            "It has customizable digital exterior light signatures.",
            "It has an augmented-reality head-up display.",
            "It has a Bang & Olufsen sound system and a panoramic moonroof."
        ),
        listOf("premium plus") to listOf(
            "It has an augmented-reality head-up display.",
            "It has a Bang & Olufsen sound system.",
            "It has a panoramic moonroof.",
            "It has Adaptive cruise assist plus, with lane centering.",
            "It has heated rear seats and a heated steering wheel."
        ),
        listOf("premium") to listOf(
            "It has an 11.9-inch virtual cockpit and a 14.5-inch curved touchscreen.",
            "It rides on 19-inch wheels.",
            "It has heated front seats in leather."
        )
    ))

    // ── SQ6 e-tron ──
    private fun buildSq6EtronModel2025() = Model("sq6etron", listOf(2025), listOf(
        "It has dual motors making up to 509 horsepower with launch control." to null,
        "Audi estimates 0 to 60 in 4.1 seconds." to null,
        "It has up to 275 miles of EPA range on the standard 20-inch wheels." to null,
        "It has a 100-kWh battery on an 800-volt system." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a 10.9-inch touchscreen for the front passenger.",
            "It has organic LED taillights.",
            "It has customizable exterior light signatures.",
            "It has the Bang & Olufsen sound system with 22 speakers.",
            "It has an augmented-reality head-up display.",
            "It has massaging front seats and adaptive air suspension."
        ),
        listOf("premium plus") to listOf(
            "It has the Bang & Olufsen sound system with 22 speakers.",
            "It has an augmented-reality head-up display.",
            "It has a panoramic moonroof.",
            "It has massaging front seats.",
            "It has adaptive air suspension.",
            "It has heated rear seats and a heated steering wheel."
        ),
        listOf("premium") to listOf(
            "It has massaging front seats.",
            "It has adaptive air suspension.",
            "It rides on 20-inch wheels.",
            "It has an 11.9-inch virtual cockpit and a 14.5-inch touchscreen."
        )
    ))

    // ─────────────────────────────── A-FAMILY ───────────────────────────────

    // ── A3 ──
    private fun buildA3Model2025() = Model("a3", listOf(2025), listOf(
        "It has a 201-horsepower turbocharged 2.0-liter engine with mild-hybrid assist." to null,
        "quattro all-wheel drive is standard on every A3 now." to null,
        "Audi says it does 0 to 60 in 6.0 seconds." to null
    ), listOf(
        listOf("premium plus") to listOf(
            "It has adaptive cruise control.",
            "It has a wireless phone charging pad.",
            "It has driver's seat memory.",
            "It has a panoramic sunroof."
        ),
        listOf("premium") to listOf(
            "It has a panoramic sunroof.",
            "It has leather seats with heated front seats.",
            "It has the Audi virtual cockpit digital gauge cluster and a 10.1-inch touchscreen."
        )
    ))

    /**
     * Neither A3 entry has a prestige trim, so a Prestige A3 matches no trim entry and gets only
     * the powertrain lines, two for 2026. A trim of "Premium Plus" matches the first entry here,
     * before the premium entry is checked.
     */
    private fun buildA3Model2026() = Model("a3", listOf(2026), listOf(
        "It has a 201-horsepower turbocharged 2.0-liter engine with quattro all-wheel drive." to null,
        "It has a 7-speed S tronic dual-clutch transmission." to null
    ), listOf(
        listOf("premium plus") to listOf(
            "It has a 360-degree top view camera.",
            "It has adaptive cruise assist with lane guidance.",
            "It has the 12.3-inch Audi virtual cockpit plus.",
            "It has a panoramic sunroof."
        ),
        listOf("premium") to listOf(
            "It has the 12.3-inch Audi virtual cockpit plus.",
            "It has a panoramic sunroof.",
            "It has leather seats with heated front seats.",
            "It has Audi drive select with Comfort, Dynamic and Individual modes."
        )
    ))

    // ── S3 ──
    private fun buildS3Model2025() = Model("s3", listOf(2025), listOf(
        "It makes 328 horsepower and 295 lb-ft of torque from a turbocharged 2.0-liter engine." to null,
        "It has quattro all-wheel drive with a rear torque splitter." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a head-up display.",
            "It has the 12.3-inch Audi virtual cockpit plus with navigation.",
            "It has a Sonos premium sound system.",
            "It has adaptive cruise control with lane centering."
        ),
        listOf("premium plus") to listOf(
            "It has a Sonos premium sound system.",
            "It has adaptive cruise control with lane centering.",
            "It has a wireless charging pad.",
            "It has an S sport suspension and sport seats."
        ),
        listOf("premium") to listOf(
            "It has an S sport suspension that sits lower than the A3.",
            "It has 18-inch wheels.",
            "It has sport seats.",
            "It has a panoramic sunroof.",
            "It has four tailpipes."
        )
    ))

    /**
     * One trim entry with an empty token list and one unfiltered powertrain line. Every 2026 S3
     * gets exactly these four bullets followed by that line, five sentences regardless of trim or
     * drivetrain.
     */
    private fun buildS3Model2026() = Model("s3", listOf(2026), listOf(
        "It makes 328 horsepower and 295 lb-ft of torque with quattro all-wheel drive." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It has a 15-speaker, 680-watt Sonos sound system.",
            "It has a sport-tuned suspension and 18-inch wheels.",
            "It has a panoramic sunroof.",
            "It has the 12.3-inch Audi virtual cockpit plus and navigation."
        )
    ))

    // ── RS 3 ──
    private fun buildRs3Model2025() = Model("rs3", listOf(2025), listOf(
        "It has a 2.5-liter turbocharged five-cylinder that makes 394 horsepower and 369 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 3.6 seconds." to null,
        "It set a compact-class Nürburgring lap record of 7:33." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It has the RS Torque Splitter for real rear torque vectoring.",
            "It has Matrix-design LED headlights with selectable light signatures.",
            "It has a Sonos premium sound system with 3D sound.",
            "It has 19-inch wheels.",
            "It has RS sport seats and an RS steering wheel with RS mode buttons."
        )
    ))

    /**
     * Same content as the 2025 RS3 plus a sixth bullet. A separate entry is needed because bullets
     * are chosen per key and year. Every 2026 RS3 gets the six bullets, then the three unfiltered
     * lines, nine in all.
     */
    private fun buildRs3Model2026() = Model("rs3", listOf(2026), listOf(
        "It has a 2.5-liter turbocharged five-cylinder that makes 394 horsepower and 369 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 3.6 seconds." to null,
        "It set a compact-class Nürburgring lap record of 7:33." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It has the RS Torque Splitter for real rear torque vectoring.",
            "It has Matrix-design LED headlights with selectable light signatures.",
            "It has a Sonos premium sound system with 3D sound.",
            "It has 19-inch wheels.",
            "It has RS sport seats and an RS steering wheel with RS mode buttons.",
            "A head-up display and navigation are standard."
        )
    ))

    // ── A5 ──
    private fun buildA5Model2025() = Model("a5", listOf(2025), listOf(
        "It has a 268-horsepower turbocharged 2.0-liter with 295 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 5.6 seconds." to null,
        "quattro all-wheel drive and a 7-speed S tronic are standard." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a head-up display.",
            "It has a 10.9-inch passenger display.",
            "It has Matrix-design LED headlights and digital OLED taillights.",
            "It has Bang & Olufsen 3D sound.",
            "It has heated rear seats.",
            "It has acoustic glass for a quieter cabin."
        ),
        listOf("premium plus") to listOf(
            "It has Bang & Olufsen 3D sound.",
            "It has adaptive cruise assist with lane guidance.",
            "It has an 11.9-inch Audi virtual cockpit and a 14.5-inch touchscreen.",
            "It has a panoramic glass roof."
        ),
        listOf("premium") to listOf(
            "It has an 11.9-inch Audi virtual cockpit and a 14.5-inch touchscreen.",
            "It has a panoramic glass roof.",
            "It has leather seats with heated front seats."
        )
    ))

    /**
     * "A5 Sportback" keys to a5 as well. The year list separates this entry from 2025, whose
     * bullet lists are one item shorter per trim. Example: a Prestige car gets seven bullets and
     * then the three unfiltered powertrain lines.
     */
    private fun buildA5Model2026() = Model("a5", listOf(2026), listOf(
        "It has a 268-horsepower turbocharged 2.0-liter with 295 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 5.6 seconds." to null,
        "quattro all-wheel drive and a 7-speed S tronic are standard." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a head-up display.",
            "It has a 10.9-inch passenger display.",
            "It has Matrix-design LED headlights and digital OLED taillights.",
            "It has Bang & Olufsen 3D sound.",
            "It has heated rear seats.",
            "It has acoustic glass for a quieter cabin.",
            "It has Park assist pro with remote parking and ventilated front sport seats."
        ),
        listOf("premium plus") to listOf(
            "It has Bang & Olufsen 3D sound.",
            "It has adaptive cruise assist with lane guidance.",
            "It has an 11.9-inch Audi virtual cockpit and a 14.5-inch touchscreen.",
            "It has a panoramic glass roof.",
            "It has a built-in dashcam."
        ),
        listOf("premium") to listOf(
            "It has an 11.9-inch Audi virtual cockpit and a 14.5-inch touchscreen.",
            "It has a panoramic glass roof.",
            "It has leather seats with heated front seats.",
            "It has a 360-degree top view camera and a heated steering wheel."
        )
    ))

    // ── S5 ──
    private fun buildS5Model2025() = Model("s5", listOf(2025), listOf(
        "It has a 3.0-liter turbocharged V6 with 362 horsepower and 406 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 4.3 seconds." to null,
        "It has quattro all-wheel drive with a sport rear differential." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a 20-speaker Bang & Olufsen system with headrest speakers.",
            "It has ventilated and massaging front seats.",
            "It has digital OLED taillights.",
            "It has 19-inch wheels."
        ),
        listOf("premium plus") to listOf(
            "It has Bang & Olufsen 3D sound.",
            "It has adaptive cruise assist with lane guidance.",
            "It has a panoramic glass roof."
        ),
        listOf("premium") to listOf(
            "It has an S sport suspension.",
            "It has an 11.9-inch Audi virtual cockpit and a 14.5-inch touchscreen.",
            "It has a panoramic glass roof."
        )
    ))

    /**
     * The 2026 S5 differs from 2025 only by one extra prestige bullet. Powertrain lines are all
     * unfiltered, so the drivetrain and the engine-size token have no effect on this model.
     */
    private fun buildS5Model2026() = Model("s5", listOf(2026), listOf(
        "It has a 3.0-liter turbocharged V6 with 362 horsepower and 406 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 4.3 seconds." to null,
        "It has quattro all-wheel drive with a sport rear differential." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a 20-speaker Bang & Olufsen system with headrest speakers.",
            "It has ventilated and massaging front seats.",
            "It has digital OLED taillights.",
            "It has 19-inch wheels.",
            "It has a head-up display and a 10.9-inch passenger display."
        ),
        listOf("premium plus") to listOf(
            "It has Bang & Olufsen 3D sound.",
            "It has adaptive cruise assist with lane guidance.",
            "It has a panoramic glass roof."
        ),
        listOf("premium") to listOf(
            "It has an S sport suspension.",
            "It has an 11.9-inch Audi virtual cockpit and a 14.5-inch touchscreen.",
            "It has a panoramic glass roof."
        )
    ))

    // ─────────── A6 family ───────────

    private fun buildA6Model2025() = Model("a6", listOf(2025), listOf(
        "The 2.0-liter turbo makes 261 horsepower." to "45",
        "The 3.0-liter turbo V6 makes 335 horsepower." to "55",
        "quattro all-wheel drive is standard." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a head-up display.",
            "It has massaging front seats.",
            "It has power soft-close doors.",
            "It has animated headlights and taillights.",
            "It has Matrix-design LED headlights and Bang & Olufsen sound."
        ),
        listOf("premium plus") to listOf(
            "It has Matrix-design LED headlights.",
            "It has Bang & Olufsen 3D sound.",
            "It has ventilated front seats and heated rear seats.",
            "It has a 360-degree camera.",
            "It has four-zone climate control.",
            "It has acoustic glass for a quieter cabin."
        ),
        listOf("premium") to listOf(
            "It has 19-inch wheels.",
            "It has a panoramic sunroof.",
            "It has dual MMI touchscreens and navigation.",
            "It has leather seats with heated front seats."
        )
    ))

    /**
     * Unlike the 2025 A6, no line here is keyed to 45 or 55, so displacementL changes nothing for
     * a 2026 car. A 2025 A6 with "2.0" still gets only the 45 line from its own entry. Trims
     * follow the usual prestige, premium plus, premium order.
     */
    private fun buildA6Model2026() = Model("a6", listOf(2026), listOf(
        "It's all-new for 2026 with a 3.0-liter turbo V6 making 362 horsepower and 406 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 4.5 seconds." to null,
        "quattro all-wheel drive is standard." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has adaptive air suspension.",
            "It has a 20-speaker Bang & Olufsen system with headrest speakers.",
            "It has a 10.9-inch passenger display.",
            "It has digital OLED taillights.",
            "It has power soft-close doors.",
            "It has a dimmable panoramic roof and ventilated front seats."
        ),
        listOf("premium plus") to listOf(
            "It has a 360-degree camera.",
            "It has four-zone climate control.",
            "It has heated rear seats.",
            "It has a dimmable panoramic roof and ventilated front seats."
        ),
        listOf("premium") to listOf(
            "It has a panoramic roof that dims in segments.",
            "It has heated and ventilated front seats.",
            "It has an 11.9-inch virtual cockpit and a 14.5-inch touchscreen.",
            "It has 19-inch wheels."
        )
    ))

    /**
     * All lines are unfiltered. A displacementL of "2.9" falls in 2.8..3.1 and adds " 55 " to the
     * tokens, but nothing in this entry is keyed to 55, so the token has no effect here. Only 2025
     * is listed, so a 2026 S6 finds no entry and returns an empty list.
     */
    private fun buildS6Model2025() = Model("s6", listOf(2025), listOf(
        "It has a 2.9-liter twin-turbo V6 with 444 horsepower and 442 lb-ft of torque." to null,
        "It does 0 to 60 in 4.4 seconds." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a head-up display.",
            "It has power soft-close doors.",
            "It has remote parking assistance.",
            "It has Bang & Olufsen sound and adaptive sport air suspension."
        ),
        listOf("premium plus") to listOf(
            "It has a 16-speaker Bang & Olufsen sound system.",
            "It has a 360-degree camera.",
            "It has heated rear seats.",
            "It has adaptive sport air suspension and Matrix-design LED headlights."
        ),
        listOf("premium") to listOf(
            "It has adaptive sport air suspension.",
            "It has 21-inch wheels with summer performance tires.",
            "It has Matrix-design LED headlights.",
            "It has the Audi virtual cockpit plus.",
            "It has a panoramic sunroof."
        )
    ))

    // ── A6 e-tron + S6 e-tron ──
    private fun buildA6EtronModel2025() = Model("a6etron", listOf(2025), listOf(
        "It's fully electric, with up to 392 miles of EPA-estimated range." to "rwd",
        "It makes 375 horsepower with launch control." to "rwd",
        "The quattro version makes 456 horsepower with launch control and does 0 to 60 in 4.3 seconds." to "awd",
        "It's an 800-volt car that charges 10 to 80 percent in about 21 minutes." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has adaptive air suspension.",
            "It has a 10.9-inch passenger display.",
            "It has eight selectable digital light signatures.",
            "It has power soft-close doors.",
            "It has a head-up display with augmented-reality navigation and Bang & Olufsen sound."
        ),
        listOf("premium plus") to listOf(
            "It has a head-up display with augmented-reality navigation.",
            "It has a 20-speaker Bang & Olufsen system.",
            "It has a 360-degree camera and a heated steering wheel."
        ),
        listOf("premium") to listOf(
            "It has a dimmable panoramic sunroof.",
            "It has 20-inch wheels.",
            "It has an 11.9-inch virtual cockpit and a 14.5-inch touchscreen."
        )
    ))

    /**
     * Model strings such as "S6 Sportback e-tron" reduce to s6etron because key drops "sportback"
     * and every non-alphanumeric. Only 2025 is listed, so other years return an empty list. A
     * Premium car gets four bullets and then the three unfiltered lines.
     */
    private fun buildS6EtronModel2025() = Model("s6etron", listOf(2025), listOf(
        "It makes 543 horsepower with launch control and does 0 to 60 in 3.7 seconds." to null,
        "It has up to 324 miles of EPA-estimated range." to null,
        "It's an 800-volt car that charges at up to 270 kilowatts." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has digital OLED taillights.",
            "It has a 10.9-inch passenger display.",
            "It has power soft-close doors.",
            "It has a head-up display and Bang & Olufsen sound.",
            "It has heated, ventilated and massaging front seats."
        ),
        listOf("premium plus") to listOf(
            "It has a head-up display with augmented-reality navigation.",
            "It has a 20-speaker Bang & Olufsen system with headrest speakers.",
            "It has a 360-degree camera and heated rear seats.",
            "It has heated, ventilated and massaging front seats."
        ),
        listOf("premium") to listOf(
            "It has sport adaptive air suspension.",
            "It has heated, ventilated and massaging front seats.",
            "It has a dimmable panoramic sunroof.",
            "It has 20-inch wheels."
        )
    ))

    // ── A7 / S7 ──
    private fun buildA7Model2025() = Model("a7", listOf(2025), listOf(
        "It has a 3.0-liter turbo V6 with 335 horsepower and quattro all-wheel drive." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a head-up display.",
            "It has massaging front seats.",
            "It has power soft-close doors.",
            "It has Bang & Olufsen sound and ventilated seats."
        ),
        listOf("premium plus") to listOf(
            "It has Bang & Olufsen sound.",
            "It has ventilated front seats and heated rear seats.",
            "It has a 360-degree camera.",
            "It has four-zone climate control."
        ),
        listOf("premium") to listOf(
            "It has 20-inch wheels.",
            "It has a panoramic sunroof.",
            "It has a power liftgate and Sportback styling."
        )
    ))

    /**
     * The single S7 entry lists only 2025, so an S7 of any other year fails the lookup. Its only
     * powertrain line is unfiltered and is appended after the trim bullets.
     */
    private fun buildS7Model2025() = Model("s7", listOf(2025), listOf(
        "It has a 2.9-liter twin-turbo V6 with 444 horsepower and 442 lb-ft of torque." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a head-up display.",
            "It has power soft-close doors.",
            "It has an automated parking system.",
            "It has Bang & Olufsen sound."
        ),
        listOf("premium plus") to listOf(
            "It has Bang & Olufsen premium sound.",
            "It has a 360-degree camera.",
            "It has heated rear seats.",
            "It has sport adaptive air suspension."
        ),
        listOf("premium") to listOf(
            "It has sport adaptive air suspension.",
            "It has 21-inch wheels.",
            "It has heated sport seats in leather."
        )
    ))

    // ── RS7 / RS6 Avant ──
    private fun buildRs7Model2025() = Model("rs7", listOf(2025), listOf(
        "It has a 4.0-liter twin-turbo V8 with 621 horsepower and 627 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 3.3 seconds." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It has rear-wheel steering.",
            "It has a quattro sport rear differential.",
            "It has adaptive air suspension.",
            "It has 21-inch wheels with summer performance tires.",
            "It has heated and ventilated front seats."
        )
    ))

    /**
     * Content matches the 2025 RS7, with a separate entry for the 2026 year. "RS 7 Sportback
     * Performance" reduces to rs7 because key removes both "sportback" and "performance". The
     * empty token list means every car gets all five bullets, then the two lines.
     */
    private fun buildRs7Model2026() = Model("rs7", listOf(2026), listOf(
        "It has a 4.0-liter twin-turbo V8 with 621 horsepower and 627 lb-ft of torque." to null,
        "Audi says it does 0 to 60 in 3.3 seconds." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It has rear-wheel steering.",
            "It has a quattro sport rear differential.",
            "It has adaptive air suspension.",
            "It has 21-inch wheels with summer performance tires.",
            "It has heated and ventilated front seats."
        )
    ))

    /**
     * "RS 6 Avant performance" lowercases, loses "avant" and "performance", and the remaining "rs
     * 6  " filters to rs6, which matches this key. The trim list is a single empty-token entry.
     * Every 2025 RS6 gets three bullets and then two lines.
     */
    private fun buildRs6Model2025() = Model("rs6", listOf(2025), listOf(
        "It has a 4.0-liter twin-turbo V8 with 621 horsepower and 627 lb-ft of torque." to null,
        "Audi says this wagon does 0 to 60 in 3.3 seconds." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It's a 621-horsepower V8 wagon with quattro all-wheel drive.",
            "It has a panoramic sunroof.",
            "It has leather RS seats with power front seats."
        )
    ))

    /**
     * Same data as 2025, split by year. A model string without "avant", such as "RS6", reaches the
     * same key.
     */
    private fun buildRs6Model2026() = Model("rs6", listOf(2026), listOf(
        "It has a 4.0-liter twin-turbo V8 with 621 horsepower and 627 lb-ft of torque." to null,
        "Audi says this wagon does 0 to 60 in 3.3 seconds." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It's a 621-horsepower V8 wagon with quattro all-wheel drive.",
            "It has a panoramic sunroof.",
            "It has leather RS seats with power front seats."
        )
    ))

    // ── S e-tron GT / RS e-tron GT ──
    private fun buildSetronGtModel2025() = Model("setrongt", listOf(2025), listOf(
        "It makes up to 670 horsepower with launch control and does 0 to 60 in 3.3 seconds." to null,
        "It has a 105-kWh battery with up to 300 miles of EPA-estimated range." to null,
        "It charges 10 to 80 percent in about 18 minutes." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a head-up display.",
            "It has a glass roof that changes from clear to opaque at the push of a button.",
            "It has animated taillights.",
            "It has heated rear seats.",
            "It has Bang & Olufsen sound."
        ),
        listOf("premium plus") to listOf(
            "It has Bang & Olufsen 3D sound.",
            "It has 20-inch wheels and a panoramic glass roof."
        )
    ))

    /**
     * Reached either when the model keys directly to setrongt or when the model keys to etrongt
     * and the trim text lacks the word rs. There is no premium entry, so a Premium car gets only
     * the three unfiltered lines. A Prestige car gets six bullets and then three lines.
     */
    private fun buildSetronGtModel2026() = Model("setrongt", listOf(2026), listOf(
        "It makes up to 670 horsepower with launch control and does 0 to 60 in 3.3 seconds." to null,
        "It has a 105-kWh battery with up to 300 miles of EPA-estimated range." to null,
        "It charges 10 to 80 percent in about 18 minutes." to null
    ), listOf(
        listOf("prestige") to listOf(
            "It has a head-up display.",
            "It has a glass roof that changes from clear to opaque at the push of a button.",
            "It has animated taillights.",
            "It has heated rear seats.",
            "It has Bang & Olufsen sound.",
            "All-wheel steering is standard."
        ),
        listOf("premium plus") to listOf(
            "It has Bang & Olufsen 3D sound.",
            "It has 20-inch wheels and a panoramic glass roof.",
            "All-wheel steering is standard."
        )
    ))

    /**
     * Reached when the model keys to rsetrongt directly, for example "RS e-tron GT". It is also
     * reached when the model is "e-tron GT" and " rs " appears as a whole word in the trim or
     * dealer trim. A word such as "rsx" does not count. The trim entry is empty, so every 2025 car
     * gets five bullets and then three lines.
     */
    private fun buildRsetronGtModel2025() = Model("rsetrongt", listOf(2025), listOf(
        "It makes up to 912 horsepower with launch control, the most powerful Audi production car yet." to null,
        "It does 0 to 60 in 2.4 seconds." to null,
        "It has a push-to-pass boost button that adds about 94 horsepower for 10 seconds." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It has a carbon-fiber roof.",
            "It has rear-wheel steering.",
            "It has a head-up display.",
            "It has ventilated and massaging front seats.",
            "It has a 16-speaker Bang & Olufsen 3D sound system."
        )
    ))

    /**
     * Same as 2025 with one more bullet, giving every 2026 car six bullets followed by the three
     * unfiltered lines, nine in all.
     */
    private fun buildRsetronGtModel2026() = Model("rsetrongt", listOf(2026), listOf(
        "It makes up to 912 horsepower with launch control, the most powerful Audi production car yet." to null,
        "It does 0 to 60 in 2.4 seconds." to null,
        "It has a push-to-pass boost button that adds about 94 horsepower for 10 seconds." to null
    ), listOf(
        emptyList<String>() to listOf(
            "It has a carbon-fiber roof.",
            "It has rear-wheel steering.",
            "It has a head-up display.",
            "It has ventilated and massaging front seats.",
            "It has a 16-speaker Bang & Olufsen 3D sound system.",
            "21-inch wheels are standard."
        )
    ))

    /** Audi model/trim library, built lazily. */
    val audi: List<Model> by lazy { listOf(

        // ── Q8 / Q7 family ──
        buildQ8Model2026(), buildQ8Model2025(),
        buildQ7Model2026(), buildQ7Model2025(),
        buildSq7Model(), buildSq8Model(), buildRsq8Model(),
        buildQ8EtronModel2025(), buildSq8EtronModel2025(),

        // ── Q3, Q4 e-tron, Q5/SQ5, Q6/SQ6 e-tron ──
        buildQ3Model2025(), buildQ3Model2026(),
        buildQ4EtronModel2025(), buildQ4EtronModel2026(),
        buildQ5Model2025(), buildQ5Model2026(),
        buildSq5Model2025(), buildSq5Model2026(),
        buildQ6EtronModel2025(), buildSq6EtronModel2025(),

        // ── A3, S3, RS3 ──
        buildA3Model2025(), buildA3Model2026(),
        buildS3Model2025(), buildS3Model2026(),
        buildRs3Model2025(), buildRs3Model2026(),

        // ── A5/S5 ──
        buildA5Model2025(), buildA5Model2026(),
        buildS5Model2025(), buildS5Model2026(),

        // ── A6/S6 family + A6/S6 e-tron ──
        buildA6Model2025(), buildA6Model2026(),
        buildS6Model2025(),
        buildA6EtronModel2025(),
        buildS6EtronModel2025(),

        // ── A7/S7 ──
        buildA7Model2025(), buildS7Model2025(),

        // ── RS7/RS6 Avant ──
        buildRs7Model2025(), buildRs7Model2026(),
        buildRs6Model2025(), buildRs6Model2026(),

        // ── S e-tron GT / RS e-tron GT ──
        buildSetronGtModel2025(), buildSetronGtModel2026(),
        buildRsetronGtModel2025(), buildRsetronGtModel2026()

    ) }

    /** Normalizes a dealer model string into a library key: drops body-style words and non-alphanumerics. */
    @Throws(IOException::class)
    fun key(model: String): String = model
        .lowercase()
        .replace("sportback", "").replace("avant", "").replace("performance", "")
        .filter { it.isLetterOrDigit() }

    /**
     * Returns short bullets describing this car: the matched trim's bullets followed by the
     * matching powertrain lines, without duplicates. Empty if there is no data for it.
     */
    @Throws(IOException::class)
    fun highlights(car: Vehicle): List<String> {
        // Lowercasing makes the make check case-insensitive, so "AUDI" passes, and any make
        // containing the substring does too. All other makes return an empty list before any
        // parsing.
        if (!car.make.lowercase().contains("audi")) return emptyList()
        // Whitespace around the year is ignored, so " 2025 " parses to 2025. Values such as
        // "2025.0" or an empty string give null and an empty list. Any parsed year is accepted
        // here; a year that no entry lists fails at the lookup instead.
        val year = car.year.trim().toIntOrNull() ?: return emptyList()
        // Trim and dealer trim, lowercased, with every non-alphanumeric turned into a space.
        val trimLower = (car.trim + " " + (car.specs["DealerTrim"] ?: "")).lowercase()
        // Each non-alphanumeric character becomes exactly one space, with no collapsing.
        // "Premium-Plus" becomes "premium plus" and matches the two-word token. "Premium / Plus"
        // becomes "premium   plus", which does not contain " premium plus ". A missing DealerTrim
        // contributes only a trailing space.
        val com = trimLower
            .map { if (it.isLetterOrDigit()) it else ' ' }.joinToString("")
        // Padding both ends lets every token check use the form " word ", including words at the
        // start or end. Example: trim "Prestige" with no dealer trim gives " prestige  ", which
        // contains " prestige ". The same padding stops "premium" from matching inside a longer
        // word.
        val tok = " $com "
        // Examples: "Q8 e-tron Sportback" gives q8etron, "e-tron GT" gives etrongt, and "RS 6
        // Avant" gives rs6.
        val rawK = key(car.model)
        // Only the two keys that cover several variants are split using trim words. Every other
        // key is used unchanged.
        val k = when {
            // The rs check must stay before the plain etrongt branch, because the first true
            // branch wins. Otherwise an RS car would be sent to setrongt.
            rawK == "etrongt" && " rs " in tok                   -> "rsetrongt"
            // Any e-tron GT whose trim text lacks the word rs, including an empty trim, is treated
            // as the S model.
            rawK == "etrongt"                                     -> "setrongt"
            // startsWith lets a longer key such as q8etronquattro map to sq8etron when the trim
            // contains sq8. Without sq8 the key passes through unchanged, so only an exact q8etron
            // finds the Q8 e-tron entry.
            rawK.startsWith("q8etron") && " sq8 " in tok          -> "sq8etron"
            else                                                  -> rawK
        }
        // Takes the first entry with this key whose years include the car's year. No entry means
        // an empty list, whether the model is not in the table or the year is not listed for it.
        val entry = audi.find { it.key == k && year in it.years } ?: return emptyList()
        // The displacement class (45 / 55) is added as a trim token so keyed lines and trims can match it.
        val dispToken = when {
            // The range is inclusive and the string must be a plain number. "2.0" and "1.984" give
            // " 45 ", while "2.0L" or "" fail to parse and give neither token. The == true
            // comparison is needed because let on a null result yields null rather than false.
            car.displacementL.toDoubleOrNull()?.let { it in 1.9..2.1 } == true -> " 45 "
            // "3.0" and "2.9" both fall in this range and give " 55 ". "4.0" and anything below
            // 1.9 give no token.
            car.displacementL.toDoubleOrNull()?.let { it in 2.8..3.1 } == true -> " 55 "
            else -> ""
        }
        // The token brings its own padding, so it still matches as " 45 " or " 55 " even though
        // tok already ends in a space. A trim that already says "45 TFSI" matches without it.
        val tokWithDisp = tok + dispToken
        // The checks run in order, so the all-wheel words win when a value contains both sets.
        // Examples: "All-Wheel Drive", "4WD" and "quattro" give awd, "Rear-Wheel Drive" gives rwd,
        // and "Front-Wheel Drive" or a blank value gives "". A blank value drops every line
        // filtered by drivetrain.
        val drv = car.drivetrain.lowercase().let {
            when { "all" in it || "awd" in it || "4wd" in it || "quattro" in it -> "awd"
                   "rear" in it || "rwd" in it -> "rwd"
                   else -> "" }
        }
        // mapNotNull keeps the table's order of lines, so each model's sentences come out in the
        // order written, minus the ones filtered out.
        val powertrain = entry.powertrain.mapNotNull { (line, onlyDrive) ->
            when {
                // A null filter keeps the line for every car of this entry.
                onlyDrive == null                          -> line
                // Any filter other than awd or rwd is treated as a whole-word token. Example: a
                // 2026 Q7 with displacementL "3.0" has " 55 " in its tokens. Both 55 lines are
                // kept, the 45 lines are dropped, and the null line is kept, three lines in all.
                onlyDrive != "awd" && onlyDrive != "rwd"   -> if (" $onlyDrive " in tokWithDisp) line else null // line keyed off a trim token
                // Drive-filtered lines survive only on an exact match. When drv is "", it never
                // equals awd or rwd, so both kinds of line fall to the null branch below.
                onlyDrive == drv                           -> line
                else                                       -> null
            }
        }
        // First trim entry whose tokens all appear in this car's trim; an empty token list always matches.
        val trimMatch = entry.trims.find { (tokens, _) ->
            tokens.all { " $it " in tokWithDisp }
        }
        // Holds the result in insertion order. The membership check below runs against it, so the
        // first copy of a sentence wins.
        val out = mutableListOf<String>()
        // Trim bullets come first, then powertrain lines. If no trim entry matched, orEmpty leaves
        // only the powertrain lines. If neither source contributes, the result is empty. The
        // duplicate check is a linear search, which stays small because each entry holds about a
        // dozen sentences at most.
        for (line in trimMatch?.second.orEmpty() + powertrain) {
            if (line !in out) out.add(line)
        }
        return out
    }
}
