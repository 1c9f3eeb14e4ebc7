/*
 * Maps a vehicle's make, model and trim to short trivia strings held in an in-memory table keyed
 * by brand. A make string is first collapsed to a brand key by substring tests. The lowercased
 * model and trim text is then tested against that brand's regex entries in list order, and the
 * first hit supplies the model facts; with no hit the brand's general facts are returned instead.
 * The Vehicle overload first works out an "ev" or "gas" suffix from fuel, electrification and
 * cylinder data, appends it to the trim so that suffix-anchored patterns can match, and afterwards
 * drops facts that only say where a car is built. The table is built lazily on first use and is
 * only read after that, so the lookup functions keep no other state and may be called in any
 * order.
 */
package app.obnovio.services

import app.obnovio.model.Vehicle

/**
 * Curated fun facts per brand, with model-specific facts for cars that match a
 * curated pattern. Make/model are normalized to lowercase at match time, so
 * patterns must be lowercase.
 */
object FunFactLibrary {
    /**
     * Holds one brand's general facts and its model entries, and the order of both lists matters.
     * facts() returns only the first element of the brand list next to a model match, so that
     * element is the one shown with every model hit. The models list is scanned front to back and
     * the first matching entry wins, so a narrow pattern must come before a broader one that would
     * also match the same text.
     */
    class Brand(val brand: List<String>, val models: List<Entry>)
    /**
     * Pairs one regex with the facts for cars whose combined model and trim text it matches. The
     * pattern string itself is not stored; only the compiled regex is kept.
     */
    class Entry(pattern: String, val facts: List<String>) {
        /**
         * Compiled once when the entry is built, with no options, so matching is case-sensitive;
         * facts() lowercases its input, which is why every pattern must be lowercase, and an
         * uppercase letter in a pattern would never match. Patterns starting with "^" must match
         * at the start of the model name. Unanchored ones may hit anywhere, including inside the
         * trim or the powertrain suffix appended by facts(car).
         */
        val regex: Regex = pattern.toRegex()
    }

    /**
     * Maps each brand key to its curated data. The keys must equal the strings brandKey returns
     * exactly, including case and hyphens, or lookups come back empty. Because it is lazy, the
     * whole table and every regex in it are built on the first lookup, and Kotlin's default lazy
     * mode synchronizes that first build. Within a brand, entries whose pattern ends in " ev$" or
     * " gas$" sit ahead of the bare pattern for the same name. A suffix appended by facts(car)
     * therefore selects them, while text without a suffix falls through to the bare entry.
     */
    private val brands: Map<String, Brand> by lazy { mapOf(
        "BMW" to Brand(
            brand = listOf(
                "BMW's official founding date is March 7, 1916, and the company started out in aircraft and aero engines.",
                "BMW's Spartanburg, South Carolina plant is the largest BMW Group plant in the world.",
                "BMW has been America's largest automotive exporter by value for more than a decade.",
                "BMW unveiled its very first motorcycle, the R 32, in 1923."
            ),
            models = listOf(
                Entry("^m3\\b", listOf(
                    "The original M3 was built so BMW could go racing; the rules required 5,000 road cars in twelve months.",
                    "The very first M3 won a world touring car title in its first racing season, 1987.",
                    "BMW calls the original M3 the most successful touring car in racing history."
                )),
                Entry("^m4\\b", listOf(
                    "The M4 Competition Convertible is the first M4 convertible with all-wheel drive.",
                    "Its soft top opens or closes in 18 seconds, even while driving up to 31 mph.",
                    "That fabric top is about 40 percent lighter than the previous M4's folding hardtop."
                )),
                Entry("^m5\\b", listOf(
                    "The current M5 is the first M5 ever with a plug-in hybrid powertrain.",
                    "This is the seventh generation of the M5, and it is built in Dingolfing, Germany."
                )),
                Entry("^x5 ?m\\b", listOf(
                    "The original X5 M was the first time BMW M built an all-wheel-drive X model.",
                    "The X5 M is assembled at BMW's Spartanburg, South Carolina plant."
                )),
                Entry("^xm\\b", listOf(
                    "The XM is the first standalone BMW M model since the legendary M1.",
                    "The XM is the first electrified BMW M car ever.",
                    "The XM is built at BMW's Spartanburg, South Carolina plant."
                )),
                Entry("^(2 ?series|2\\d\\d[id]|m2\\d\\d)", listOf(
                    "Every 2 Series Coupe in the world is built at BMW's plant in San Luis Potosí, Mexico.",
                    "The 2 Series Gran Coupe is built in Leipzig, Germany, on the same line as the MINI Countryman."
                )),
                Entry("^(3 ?series|3\\d\\d[ide]|m3\\d\\d)", listOf(
                    "The 3 Series debuted in 1975 and is now in its seventh generation.",
                    "Back in 1987, BMW converted eight 3 Series cars to electric power for real-world testing.",
                    "According to BMW, more than 20 million customers worldwide have chosen a 3 Series."
                )),
                Entry("^(4 ?series|4\\d\\d[i]|m4\\d\\d)", listOf(
                    "The 4 Series design draws on classic BMW coupes like the 1930s 328 and the 1970s 3.0 CSi.",
                    "The 4 Series Gran Coupe has frameless door windows and a large rear tailgate.",
                    "The 4 Series Gran Coupe is built in Munich on the same line as the electric i4."
                )),
                Entry("^(5 ?series|5\\d\\d[ie]|m5\\d\\d|i5)", listOf(
                    "The 5 Series debuted in 1972 and started the model-naming system BMW still uses today.",
                    "The original 5 Series was styled by French designer Paul Bracq.",
                    "The i5 is the first fully electric 5 Series, built in Dingolfing, BMW's largest plant in Europe.",
                    "While parked, the 5 Series can run video games, with your smartphone as the controller."
                )),
                Entry("^(7 ?series|7\\d\\d[i]|i7)", listOf(
                    "The first 7 Series debuted back in 1977.",
                    "The i7 is the first fully electric 7 Series in the model's history.",
                    "Gas, plug-in hybrid and electric 7 Series models are all built on the same Dingolfing assembly line."
                )),
                Entry("^(8 ?series|8\\d\\d[i]|m8\\d\\d)", listOf(
                    "The original 8 Series went on sale in 1989 with a V12 engine.",
                    "The 8 Series is built in Dingolfing on the same line as the 7 Series and the electric iX."
                )),
                Entry("^x1\\b", listOf(
                    "The X1 debuted in 2009 and is now in its third generation.",
                    "The X1 is built in Regensburg, Germany, alongside its all-electric sibling, the iX1.",
                    "The X1's screens merge behind one curved glass panel that angles toward the driver."
                )),
                Entry("^x2\\b", listOf(
                    "The second-generation X2 is 7.6 inches longer than the original.",
                    "The X2 is the first compact BMW ever offered with 21-inch wheels.",
                    "Every X2 sold worldwide is built at BMW's plant in Regensburg, Germany."
                )),
                Entry("^x3\\b", listOf(
                    "BMW says the original X3 created the premium midsize SUV segment over 20 years ago.",
                    "The X3 was BMW's best-selling model in 2023.",
                    "US-market X3s are built in Spartanburg, South Carolina."
                )),
                Entry("^x5\\b", listOf(
                    "The X5 created BMW's Sports Activity Vehicle category back in 1999.",
                    "The very first X5 rolled off the Spartanburg, South Carolina line on September 1, 1999.",
                    "Nearly 3 million X5s were built in Spartanburg during the model's first 25 years."
                )),
                Entry("^x6\\b", listOf(
                    "The X6 launched as the world's first Sports Activity Coupe, creating a whole new segment.",
                    "The X6 is built at BMW's Spartanburg, South Carolina plant."
                )),
                Entry("^x7\\b", listOf(
                    "The X7 was the first BMW SUV offered with two individual second-row captain's chairs.",
                    "The X7 comes standard with three rows and seating for seven.",
                    "The X7 is built at BMW's Spartanburg, South Carolina plant."
                )),
                Entry("^ix3\\b", listOf(
                    "The iX3 is the first production model of the Neue Klasse, BMW's next generation of cars.",
                    "Its Panoramic Vision display projects information right across the windshield.",
                    "It charges at up to 400 kW, going from 10 to 80 percent in about 21 minutes.",
                    "It's built in Debrecen, Hungary, BMW's first car plant running entirely without fossil fuels."
                )),
                Entry("^ix\\b", listOf(
                    "The iX grille houses its sensors and can heal minor scratches by itself within 24 hours.",
                    "The iX's washer fluid cap is hidden under the BMW logo on the hood.",
                    "The iX has a hexagonal steering wheel and is built in Dingolfing, Germany."
                )),
                Entry("^i4\\b", listOf(
                    "The i4 M50 was the first fully electric performance car from BMW M.",
                    "Film composer Hans Zimmer helped create the i4's start-up sound.",
                    "The i4 has frameless door windows and is built at BMW's Munich plant."
                )),
                Entry("^z4\\b", listOf(
                    "The Z4 M40i manual package is called Handschalter, which is German for 'hand shift.'",
                    "The current Z4 was developed alongside its twin, the Toyota GR Supra."
                ))
            )
        ),
        "MINI" to Brand(
            brand = listOf(
                "The original Mini debuted in 1959, designed by Alec Issigonis with a sideways-mounted engine and front-wheel drive.",
                "A Mini Cooper S won the 1964 Monte Carlo Rally, and the Beatles sent the driver a congratulations card.",
                "MINI USA started selling cars in America in 2002."
            ),
            models = listOf(
                Entry("(john cooper works|jcw)", listOf(
                    "John Cooper's cars won back-to-back Formula 1 world championships with Jack Brabham in 1959 and 1960.",
                    "John's son Mike named the John Cooper Works brand in memory of his father."
                )),
                Entry("(convertible)", listOf(
                    "The top opens fully in 18 seconds, even while driving up to about 18 mph.",
                    "An Always Open Timer on the screen tracks how long you've driven with the top down.",
                    "The roof can also open partway, like a sunroof.",
                    "The Convertible is built at MINI's plant in Oxford, England."
                )),
                Entry("countryman", listOf(
                    "The Countryman is the largest MINI ever made.",
                    "It's the first MINI ever built in Germany, at BMW's Leipzig plant.",
                    "It shares its Leipzig assembly line with BMW models like the 2 Series Gran Coupe."
                )),
                Entry("(cooper|hardtop)", listOf(
                    "The Cooper's round center screen is the auto industry's first circular OLED display.",
                    "Its standard Experience Modes include one called Go-Kart mode.",
                    "The knit fabric on the dash is 92 percent recycled polyester and completely leather-free."
                ))
            )
        ),
        "Porsche" to Brand(
            brand = listOf(
                "The very first car to carry the Porsche name, the 356 No. 1 Roadster, got its road permit on June 8, 1948.",
                "That first Porsche wasn't built in Germany. It was handbuilt in the small Austrian town of Gmünd.",
                "Porsche holds the record for overall wins at the 24 Hours of Le Mans, with 19 victories."
            ),
            models = listOf(
                Entry("^911", listOf(
                    "The 911 Carrera GTS T-Hybrid is the first street-legal 911 with a hybrid system, and it has an electric turbocharger.",
                    "The GTS hybrid battery is about the size and weight of a regular 12-volt starter battery.",
                    "The 911 debuted in 1963 as the 901. Peugeot objected to the name, so Porsche doubled the '1'."
                )),
                Entry("(718|boxster|cayman)", listOf(
                    "The 718 name honors Porsche's 1957 mid-engine race car of the same name.",
                    "The original 718 RSK won its class at Le Mans in 1958 and also won the 12 Hours of Sebring in 1960."
                )),
                Entry("taycan", listOf(
                    "The name Taycan comes from Turkic words that roughly mean 'soul of a spirited young horse,' a nod to the Porsche crest.",
                    "The Taycan was the first production vehicle with an 800-volt system. Most EVs use about 400 volts.",
                    "In 2024 a Taycan Turbo GT lapped the Nürburgring in 7:07.55, an EV record at the time."
                )),
                Entry("macan.* ev$", listOf(
                    "The electric Macan is the first Porsche built on the new Premium Platform Electric, with 800-volt architecture.",
                    "Without an engine up front, the Macan Electric has a front trunk on top of its rear cargo area.",
                    "The name Macan comes from the Indonesian word for tiger."
                )),
                Entry("macan.* gas$", listOf(
                    "The name Macan comes from the Indonesian word for tiger.",
                    "The Macan was Porsche's first compact SUV when it launched in 2014.",
                    "Every gas Macan is built at Porsche's factory in Leipzig, Germany."
                )),
                Entry("macan", listOf(
                    "The name Macan comes from the Indonesian word for tiger.",
                    "The Macan was Porsche's first compact SUV when it launched in 2014."
                )),
                Entry("cayenne.* ev$", listOf(
                    "The Cayenne Electric is the first Porsche offered with wireless charging. You just park over a floor pad.",
                    "The Cayenne Turbo Electric is the most powerful production Porsche ever built.",
                    "A Cayenne once towed a 285-ton Airbus A380 jumbo jet and earned a Guinness World Record."
                )),
                Entry("cayenne", listOf(
                    "A Cayenne once towed a 285-ton Airbus A380 jumbo jet and earned a Guinness World Record.",
                    "During development, the original Cayenne's secret codename was 'Colorado.'"
                )),
                Entry("panamera", listOf(
                    "The Panamera name comes from the legendary Carrera Panamericana road race in Mexico.",
                    "In 2024 the Panamera Turbo S E-Hybrid set a Nürburgring record for top-class hybrid sedans: 7:24.172."
                ))
            )
        ),
        "Audi" to Brand(
            brand = listOf(
                "Audi's four rings stand for four companies that joined in 1932: Audi, DKW, Horch and Wanderer.",
                "Audi's quattro all-wheel drive debuted on March 3, 1980, at the Geneva Motor Show.",
                "Audi won Le Mans 13 times and was the first to win there with a diesel, then with a hybrid.",
                "Audi's slogan, 'Vorsprung durch Technik,' first appeared in an ad in January 1971."
            ),
            models = listOf(
                Entry("(e-tron gt|rs ?e-tron gt|s ?e-tron gt)", listOf(
                    "The RS e-tron GT performance, at 912 horsepower, is the most powerful production Audi ever.",
                    "RS models have a red Boost button on the steering wheel that adds power for 10 seconds."
                )),
                Entry("^q9\\b", listOf(
                    "The Q9 is the largest production Audi ever, at about 209 inches long.",
                    "The front and rear cupholders are sized to fit a Stanley cup."
                )),
                Entry("q4", listOf(
                    "Every door in the Q4 e-tron has a holder for bottles up to one liter."
                )),
                Entry("q6", listOf(
                    "The Q6 e-tron is the first all-electric model series built at Audi's home plant in Ingolstadt.",
                    "Its digital light signature is a world first: the lights' movement is designed, not only their shape.",
                    "It shares the Premium Platform Electric, developed with Porsche, and runs an 800-volt system."
                )),
                Entry("^(a3|s3|rs ?3)\\b", listOf(
                    "Starting in 2025, every A3 sold in the US comes standard with quattro all-wheel drive.",
                    "The S3 borrows the RS 3's torque splitter, which can send all rear torque to the outside rear wheel.",
                    "You can choose between up to four digital daytime running light signatures right in the MMI."
                )),
                Entry("^(a5|s5|rs ?5)\\b", listOf(
                    "The new A5 sedan replaces both the A4 and the previous A5, with a sleek fastback shape.",
                    "The driver display and center touchscreen sit together under one curved panel of glass."
                )),
                Entry("^(a6|s6|rs ?6)\\b", listOf(
                    "The A6 Sportback e-tron has a 0.21 drag coefficient, the slipperiest Audi production car ever.",
                    "Audi spent about 1,000 development hours and around 3,000 computer simulations on its aerodynamics."
                )),
                Entry("^q3\\b", listOf(
                    "The new Q3 moves the gear selector to the steering column, which frees up the center console.",
                    "The Q3 has acoustic glass in the front side windows for a quieter cabin.",
                    "Owners can customize the Q3's digital daytime running lights to suit their style."
                )),
                Entry("^(q5|sq5)\\b", listOf(
                    "The Q5 is Audi's biggest seller worldwide, and the US accounts for a large share of those sales."
                )),
                Entry("^(q7|sq7)\\b", listOf(
                    "Audi has built the Q7 at the Volkswagen plant in Bratislava, Slovakia, since 2005."
                )),
                Entry("^(q8|sq8|rs ?q8)\\b", listOf(
                    "The Q8 has frameless doors, which help its roofline look low like a coupe.",
                    "The muscular 'quattro blisters' over the rear wheels are a nod to the original 1980s Audi quattro."
                )),
                Entry("^rs ?\\d", listOf(
                    "Audi's first RS car, the 1994 RS2 Avant, was built by Porsche in Zuffenhausen.",
                    "About 20 percent of that RS2 came from Porsche, including its wheels and red performance brakes.",
                    "In 2024 the RS 3 set a compact-car lap record at the Nürburgring: 7:33.123."
                ))
            )
        ),
        "Volkswagen" to Brand(
            brand = listOf(
                "The original Volkswagen Beetle sold more than 21 million units.",
                "VW's Chattanooga, Tennessee, plant has built more than one million Atlas and Atlas Cross Sport SUVs.",
                "Volkswagen has built more than 2.5 million GTIs since the first one in 1976."
            ),
            models = listOf(
                Entry("gti", listOf(
                    "VW designer Gunhild Liljequist created the GTI's famous plaid seats and the golf-ball shift knob.",
                    "VW planned only 5,000 of the first GTIs. Dealers sold about ten times that in year one.",
                    "The GTI turns 50 in 2026. The original launched in 1976."
                )),
                Entry("golf r", listOf(
                    "The Golf R's torque vectoring can send up to 100 percent of the rear torque to one rear wheel.",
                    "The Golf R has a track-only Drift mode, plus a 'Special' mode tuned for the Nürburgring."
                )),
                Entry("jetta", listOf(
                    "The Jetta GLI debuted for 1984 with a simple idea: put the GTI's powertrain in a sedan.",
                    "The Jetta has been sold in America since the 1981 model year.",
                    "Today's Jetta GLI is built in Mexico and is exclusive to North America."
                )),
                Entry("taos", listOf(
                    "The Taos is named after Taos, a small town in New Mexico.",
                    "The Taos sits below the Tiguan in Volkswagen's SUV lineup."
                )),
                Entry("tiguan", listOf(
                    "More than 350,000 people voted to pick the Tiguan name."
                )),
                Entry("atlas cross sport", listOf(
                    "The Atlas Cross Sport is built in Chattanooga, Tennessee, on the same line as the three-row Atlas."
                )),
                Entry("atlas", listOf(
                    "Every US-market Atlas has been built in Chattanooga, Tennessee, since production began in 2016.",
                    "The Atlas was designed for American families and seats seven adults."
                )),
                Entry("id\\.? ?4", listOf(
                    "The ID.4 was Volkswagen's first electric vehicle assembled in the United States, in Chattanooga."
                )),
                Entry("id\\.? ?buzz", listOf(
                    "Every US ID. Buzz has three rows of seats. The third row is unique to the American version.",
                    "Look for the Easter eggs: tiny ID. Buzz silhouettes and smiley faces hidden in the door trim.",
                    "Its upright face is a deliberate nod to the original VW Microbus."
                ))
            )
        ),
        "Volvo" to Brand(
            brand = listOf(
                "A Volvo engineer, Nils Bohlin, invented the three-point seatbelt in 1959, and Volvo shared the patent with every carmaker.",
                "Volvo is Latin for 'I roll.'",
                "The first Volvo, the ÖV4 nicknamed 'Jakob,' rolled out of Gothenburg on April 14, 1927."
            ),
            models = listOf(
                Entry("xc90", listOf(
                    "The XC90 was Volvo's very first SUV when it arrived in 2002.",
                    "The XC90 brought a world first: auto-braking if you turn in front of an oncoming car.",
                    "The XC90 won North American Truck of the Year twice, in 2003 and again in 2016."
                )),
                Entry("xc60", listOf(
                    "The XC60 is the best-selling Volvo of all time, with more than 2.7 million sold worldwide.",
                    "It took the best-seller crown from the legendary Volvo 240.",
                    "The original XC60 made Volvo the first carmaker anywhere to offer City Safety auto-braking as standard."
                )),
                Entry("xc40", listOf(
                    "The XC40 won 2018 European Car of the Year, the first time Volvo ever won that award.",
                    "The XC40 was the first Volvo built on its compact CMA platform."
                )),
                Entry("ex40", listOf(
                    "The EX40 started life as the XC40 Recharge, Volvo's first fully electric car ever.",
                    "It was also the first Volvo with infotainment powered by Google's Android operating system."
                )),
                Entry("(ec40|c40)", listOf(
                    "The EC40, first launched as the C40 Recharge, is the first Volvo ever designed as electric-only.",
                    "It was also the first Volvo with a completely leather-free interior.",
                    "Its carpet is made from recycled plastic bottles."
                )),
                Entry("ex30", listOf(
                    "The EX30 is Volvo's smallest SUV to date.",
                    "Volvo designed the EX30 to have the lowest carbon footprint of any Volvo yet.",
                    "Instead of door speakers, every EX30 has a Harman Kardon soundbar across the dash, freeing up door storage.",
                    "Some interior trim uses recycled denim fibers that would otherwise be thrown away."
                )),
                Entry("ex90", listOf(
                    "The EX90 is built right here in America, at Volvo's plant in Ridgeville, South Carolina.",
                    "The 2026 EX90 runs on dual NVIDIA DRIVE AGX Orin computers.",
                    "For 2026, the EX90 moves to an 800-volt system for faster charging."
                )),
                Entry("s60", listOf(
                    "The current S60 was the first Volvo ever made in the USA, built in South Carolina."
                )),
                Entry("v60", listOf(
                    "The Cross Country idea started with Volvo's 1997 V70 XC, which created the adventure-wagon category for Volvo.",
                    "That first Cross Country was based on the 850 AWD, Volvo's first all-wheel-drive wagon."
                )),
                Entry("v90", listOf(
                    "Volvo created the Cross Country wagon in 1997, and the first one was an instant hit in North America."
                )),
                Entry("es90", listOf(
                    "The ES90 debuted Volvo's 800-volt electric technology.",
                    "The ES90 has a digital battery passport that tracks where its battery materials came from."
                ))
            )
        ),
        "Mercedes-Benz" to Brand(
            brand = listOf(
                "Carl Benz's 1886 patent for his motor car is known as the automobile's birth certificate.",
                "The three-pointed star stands for land, water and air: Daimler's dream of engines everywhere.",
                "The Mercedes name comes from Mercedes Jellinek, the daughter of an early dealer and racer.",
                "Mercedes engineer Béla Barényi patented the crumple zone and rigid passenger cell in the early 1950s."
            ),
            models = listOf(
                Entry("maybach", listOf(
                    "Wilhelm Maybach designed the very first Mercedes car, delivered in December 1900.",
                    "The Maybach S-Class's rear executive seats recline up to 43.5 degrees.",
                    "Its wheelbase is about seven inches longer than even the long-wheelbase S-Class, all for rear legroom."
                )),
                Entry("amg gt", listOf(
                    "Each AMG GT V8 engine is hand-built by one technician in Affalterbach, who signs it.",
                    "The current AMG GT is the first with all-wheel drive.",
                    "It offers an optional small second row for the first time."
                )),
                Entry("(g ?580|g-class.*eq)", listOf(
                    "The electric G 580 has four motors, one per wheel, and can spin in place with G-TURN.",
                    "The electric G 580 can wade through about 33 inches of water.",
                    "The G-Class has been built in Graz, Austria, since 1979, mostly by hand."
                )),
                Entry("^(g-class|g ?\\d{2,3}|amg g ?\\d)", listOf(
                    "The G-Class has been built in Graz, Austria, since 1979, mostly by hand.",
                    "It's the longest-serving passenger car model in Mercedes-Benz history.",
                    "On its Schöckl mountain test track, one kilometer equals about 50 kilometers of real-world driving."
                )),
                Entry("eqb", listOf(
                    "The EQB is an electric compact SUV with an available third row of seats.",
                    "Its third-row seats fold into the floor when you need cargo space."
                )),
                Entry("eqe", listOf(
                    "The EQE rides on the same dedicated electric platform as the flagship EQS."
                )),
                Entry("eqs", listOf(
                    "At launch, the EQS sedan's 0.20 drag coefficient made it the most aerodynamic production car in the world.",
                    "The EQS offered DRIVE PILOT, the first Level 3 driving system certified in California."
                )),
                Entry("sprinter", listOf(
                    "The Sprinter launched in 1995 and has sold over 4 million units in more than 130 countries.",
                    "For North America, Sprinters are assembled in South Carolina.",
                    "The Sprinter debuted Crosswind Assist, a world first for any commercial vehicle."
                )),
                Entry("\\bcle\\b", listOf(
                    "The CLE replaces both the C-Class and E-Class coupes and convertibles, two models in one.",
                    "The CLE Cabriolet's AIRSCARF blows warm air on your neck from the headrest for top-down winter driving."
                )),
                Entry("^(c-class|c ?\\d{3}|amg c)", listOf(
                    "The C-Class traces its roots to the 1982 Mercedes 190, the original 'Baby Benz.'",
                    "That first 190 sold almost 1.9 million cars in just 11 years."
                )),
                Entry("^(e-class|e ?\\d{3}|amg e)", listOf(
                    "The E-Class offers a dash-mounted selfie and video camera for photos and video calls while parked.",
                    "With the passenger screen, a camera watches the driver and dims the screen if they glance over.",
                    "Its infotainment can run apps like TikTok, Zoom and even Angry Birds."
                )),
                Entry("^(s-class|s ?\\d{3}|amg s)", listOf(
                    "In 1978 the S-Class became the first production car with anti-lock brakes.",
                    "The S-Class introduced PRE-SAFE in 2002, which senses a crash coming and prepares the occupants.",
                    "Mercedes' DRIVE PILOT, offered on S-Class, was the first Level 3 system certified in California."
                )),
                Entry("\\bgla\\b", listOf(
                    "The GLA is the smallest SUV in the Mercedes-Benz lineup."
                )),
                Entry("\\bglb\\b", listOf(
                    "The GLB is the first compact Mercedes to offer an optional third row of seats."
                )),
                Entry("\\bglc\\b", listOf(
                    "The GLC was the best-selling Mercedes-Benz in the world for two straight years."
                )),
                Entry("\\bgle\\b", listOf(
                    "The GLE descends from the 1997 M-Class, the first vehicle built at Mercedes' Alabama plant.",
                    "The GLE is built in Alabama and shipped to customers worldwide."
                )),
                Entry("\\bgls\\b", listOf(
                    "The GLS, often called the S-Class of SUVs, is built in Alabama.",
                    "Even the Mercedes-Maybach GLS is built in Alabama and shipped worldwide."
                ))
            )
        )
    ) }

    // Collapse the many make strings into the brand keys above.
    private fun brandKey(make: String): String? {
        // Lowercasing once lets every branch below compare against lowercase literals, so a make
        // in any letter case lands on the same key.
        val m = make.lowercase()
        // Branches are tried top to bottom and the first true one wins, so a make containing
        // several brand substrings goes to the earliest branch; for example, the "mini" test runs
        // before the "bmw" test. Substring tests accept longer spellings with extra words around
        // the brand word, while the two-letter "vw" is accepted only as the whole string, so a
        // make like "vw group" returns null. A make with none of these substrings, including an
        // empty string, returns null, and every public lookup then yields an empty list or false.
        return when {
            "mercedes" in m || "maybach" in m -> "Mercedes-Benz"
            "volkswagen" in m || m == "vw" -> "Volkswagen"
            "mini" in m -> "MINI"
            "bmw" in m -> "BMW"
            "porsche" in m -> "Porsche"
            "audi" in m -> "Audi"
            "volvo" in m -> "Volvo"
            else -> null
        }
    }

    /** The first matching model's facts plus the first brand fact; otherwise all
     *  brand facts. Empty when the make has no curated entries. */
    fun facts(make: String, model: String, trim: String = ""): List<String> {
        // An unknown make stops here with an empty list, before any string building or regex work.
        val key = brandKey(make) ?: return emptyList()
        // Guards against a key that brandKey returns without a matching table entry; that case
        // also yields an empty list.
        val b = brands[key] ?: return emptyList()
        // Model and trim are joined by one space, lowercased and trimmed at both ends, but runs of
        // spaces inside are left as they are. With model " Abc" and an empty trim the text is
        // "abc". With model "abc" and trim "xyz ev" it is "abc xyz ev", which both a "^abc"
        // pattern and an "abc.* ev$" pattern match.
        val d = "${model} ${trim}".lowercase().trim()
        // containsMatchIn searches anywhere in the text unless the pattern anchors itself. find
        // stops at the first entry in list order that matches, so later entries are never
        // consulted once one hits.
        val m = b.models.find { it.regex.containsMatchIn(d) }
        // A hit returns that entry's facts followed by only the first brand fact, model facts
        // first; an entry with three facts gives four strings. If the brand list were empty,
        // take(1) would simply add nothing.
        if (m != null) return m.facts + b.brand.take(1)
        // With no model match the caller gets the whole brand list, so a car with an unrecognised
        // model still gets facts as long as its make is known.
        return b.brand
    }

    /**
     * Tells whether a string is one of the brand-level facts for the make, by exact string
     * equality against that brand's list. Because facts() mixes model facts with one brand fact,
     * this lets a caller tell the two apart. A model fact whose text equals a brand fact word for
     * word would also count as a brand fact.
     */
    fun isBrandFact(make: String, fact: String): Boolean {
        // Uses the same make normalisation as facts(), so any make that facts() would serve is
        // recognised here too, and an unknown make gives false.
        val key = brandKey(make) ?: return false
        // Same guard as in facts(): a key with no table entry gives false.
        val b = brands[key] ?: return false
        // The comparison is case-sensitive and covers the whole string, so a fact that the caller
        // has edited, trimmed or recased no longer counts.
        return fact in b.brand
    }

    /** Facts for the car itself. Its powertrain ("ev" or "gas") is appended to the
     *  trim for matching, and plain plant/assembly facts are left out. */
    fun facts(car: Vehicle): List<String> {
        // Fuel type is lowercased so the "electric", "gasoline" and "diesel" tests below ignore
        // the case of the stored value.
        val f = car.fuelType.lowercase()
        // Uppercased so "bev" or "Bev" in the data still passes the "BEV" test; a value such as
        // "PHEV" does not contain that substring and so does not count as electric here.
        val e = car.electrification.uppercase()
        // The model and trim text is searched for "electric" as a fallback when fuel and
        // electrification data give no electric signal.
        val d = "${car.model} ${car.trim}".lowercase()
        // Chooses the powertrain suffix, and the first true branch wins. An electrification value
        // containing "BEV", or model or trim text containing "electric", always gives "ev". A fuel
        // type containing "electric" gives "ev" only when engineCylinders is empty. With cylinders
        // listed, that car falls to the next branch and becomes "gas". A car with none of these
        // signals gets an empty suffix.
        val k = when {
            "BEV" in e || (f.contains("electric") && car.engineCylinders.isEmpty()) ||
                "electric" in d -> "ev"
            // Reached only when no electric signal was found. A gasoline or diesel fuel type, or
            // any non-empty cylinder value, marks the car as "gas", which routes it to the " gas$"
            // entries where a brand has them.
            f.contains("gasoline") || f.contains("diesel") || car.engineCylinders.isNotEmpty() -> "gas"
            else -> ""
        }
        // The suffix is appended to the trim after one space, so trim "Base" with "ev" becomes
        // "Base ev", and the matched text ends in " ev", which satisfies the " ev$" patterns. An
        // empty trim gives " ev" and a double space inside the text, which ".* ev$" still matches.
        // With no suffix the trim is passed unchanged, suffix-specific entries cannot match, and
        // the bare entry for the same name applies. The plant filter runs after matching, so it
        // also removes the appended brand fact, or brand-list facts, when they only name a
        // location, and the result can be shorter than what facts(make, model, trim) returns.
        return facts(car.make, car.model, if (k.isEmpty()) car.trim else "${car.trim} $k")
            .filter { !isPlantFact(it) }
    }

    // A fact about where the car is built, unless it also claims a first, record or milestone.
    private fun isPlantFact(f: String): Boolean {
        // Lowercased so the keyword tests below ignore case.
        val l = f.lowercase()
        // Any one of these phrases marks the fact as being about location. They are plain
        // substring checks, so they also hit inside longer words, such as "plant" within "plants".
        val plant = listOf("built at", "built in", "assembled", "plant",
            "factory in", "made in").any { it in l }
        // Any of these words keeps the fact even when it names a place; these are substring checks
        // as well, so a longer word containing one of them also counts.
        val special = listOf("first", "record", "only", "millionth", "million").any { it in l }
        // A fact is dropped only when a location phrase is present and no special word is. "The
        // car is built at the main plant." is dropped, while "It was the first car built in that
        // plant." is kept because of "first".
        return plant && !special
    }
}
