/*
 * Holds page-reading scripts and phrase tables for turning a dealer's vehicle listing into spoken
 * lines. Each script constant is a JavaScript expression that returns a string: a JSON array or
 * object, a '|'-joined triple, or a short sentinel, so the caller must parse text rather than
 * receive objects. Scripts containing __VIN__ or __PATTERN__ are templates, and those tokens must
 * be replaced before the script is evaluated. The feature tables turn raw equipment names into
 * one-sentence phrasings, either by keyword list or by exact name, or drop them as boilerplate,
 * while the headings set lists section titles found on one maker's equipment lists.
 */
package app.obnovio.services

/**
 * The scripts' sentinels differ and must not be mistaken for data. DDC_SEARCH_JS returns JSON on a
 * match, 'none' when the data layer has vehicles but none match, '' when it has none, and 'nodcc'
 * without window.DDC. FIND_LINK_JS returns the href minus its query, 'none' once the page is
 * complete with over 50 links, and '' otherwise. DETECT_JS returns text like '|48210|di': a fixed
 * tag only when window.DDC exists, the HTML length, and a type where 'tv' beats 'di', which beats
 * 'do'. FIND_LINK_JS lowercases hrefs, so its VIN must be lowercase, while the search and photo
 * scripts compare upper-cased text.
 */
class DealerSiteReader {

    /**
     * PHOTOS_JS ranks images in three tiers. First come ld+json images of objects whose VIN is
     * empty or equal to the target, then HTML URLs containing the VIN, then HTML URLs on listed
     * image hosts; three or more VIN hits drop the host tier. Only the first 400 regex matches are
     * scanned. URLs are deduplicated by a key that strips the query and size tokens, so
     * 'a_640x480.jpg' and 'a-1024x768.jpg' count once. Logos, icons, svg and gif files are
     * filtered out, finder URLs lacking a trailing number get '/960', a lone result without the
     * VIN is discarded, and at most 24 return.
     */
    companion object {

        /**
         * Same text as the FIXED entry for 'leatherette'. FIXED and WORDING repeat such sentences
         * as literals, so editing this constant changes neither table. The two tables also
         * disagree on some names: an exact 'sunroof' gives 'It has a sunroof.' while FIXED gives
         * the moonroof sentence, and 'tow hitch' and '360 camera' differ likewise.
         */
        private const val FAUX = "The seats are a premium leatherette, soft and easy to care for."
        /**
         * Matches FIXED's front, driver and general heated-seat entry and WORDING's 'heated
         * seats'. Rear heated seats have their own earlier FIXED sentence, and 'heated rear seats'
         * does not contain 'heated seats', so those two keywords never hit the same name.
         */
        private const val HEATED = "It has heated seats."
        /**
         * FIXED gives this for 'leather seats', 'leather upholstery', 'leather seat trim' and
         * 'leather-appointed'. WORDING gives it for the first two names. The generic leather entry
         * sits after the specific upholstery entries in FIXED.
         */
        private const val LEATHER = "It has leather seats."
        /**
         * Equals FIXED's sentence for any name containing 'massage'; WORDING has no exact entry
         * for it.
         */
        private const val MASSAGE = "The seats even have a massage function."
        /**
         * FIXED matches three spellings of this material, hyphenated, spaced and joined, so each
         * of them, lowercased, reaches this same sentence.
         */
        private const val MBTEX = "The seats are MB-Tex, soft and easy to care for."
        /**
         * 'memory seat' is a substring of 'memory seats', so both FIXED's keyword and WORDING's
         * exact 'memory seats' lead to this sentence.
         */
        private const val MEMORY = "Memory seats remember your settings."
        /**
         * FIXED's keyword for this sentence is one word, so any name containing it falls under
         * this entry, whatever else the name says about the seats.
         */
        private const val NAPPA = "It has Nappa leather, the really soft stuff."
        /**
         * Ends with the same clause as the two other synthetic-upholstery sentences; only the
         * material name tells the three apart.
         */
        private const val SENSATEC = "The seats are SensaTec, soft and easy to care for."
        /**
         * FIXED sends both 'cooled seats' and 'ventilated' here, and WORDING maps 'ventilated
         * seats' and 'cooled seats' to it too, so the phrasing is the same whichever table
         * resolves the name.
         */
        private const val VENT = "It has ventilated seats to keep you cool."
        /**
         * Same text as FIXED's last brand-specific upholstery entry, which sits just before the
         * generic leatherette and leather entries.
         */
        private const val VERNASCA = "It has Vernasca leather seats."

        // Section headings on Porsche equipment lists
        private val PORSCHE_HEADINGS = setOf(
            "Exterior", "Interior", "Audio / Communication", "Comfort and assistance systems", "Wheels",
            "Packages", "Engine, transmission and chassis", "Lights and vision", "Seats", "Standard",
            "Safety and security", "Transmission", "Infotainment", "Chassis", "Equipment \"base\"",
            "Individual", "Porsche Exclusive Manufaktur", "Comfort", "Assistance systems", "Lighting",
            "Climate", "Storage", "Technical Data",
        )

        /**
         * Returns a JSON array of the trimmed text of every element under body that has no child
         * elements. It skips SCRIPT, STYLE, NOSCRIPT and svg tags in any case, and any text of one
         * character or less. Text beside child elements is lost: for '<p>Heated <b>seats</b></p>'
         * only 'seats' comes back, because the p has a child. Order follows the document and
         * duplicates are kept. The Kotlin '\$' yields a literal '$', so the tag regex is anchored
         * at both ends.
         */
        private const val LEAVES_JS =
            "JSON.stringify([...document.body.querySelectorAll('*')].filter(function(e){\n" +
            "  return e.childElementCount===0 && !/^(SCRIPT|STYLE|NOSCRIPT|svg)\$/i.test(e.tagName) && e.textContent.trim().length>1;\n" +
            "}).map(function(e){ return e.textContent.trim(); }))"

        /** Collects the text of every <script type="application/ld+json"> block as a JSON array. */
        private const val LD_JS =
            "JSON.stringify([].slice.call(document.querySelectorAll('script[type=\"application/ld+json\"]'))" +
            ".map(function(s){return s.textContent;}))"

        // Reports "dealercom" if DDC is present, the page size, and a site-type tag (tv, di, do), separated by '|'
        private const val DETECT_JS =
            "(window.DDC ? 'dealercom' : '') + '|' + document.documentElement.outerHTML.length + '|' + " +
            "(document.documentElement.outerHTML.indexOf('/viewdetails/') > -1 || " +
            "document.documentElement.outerHTML.indexOf('secureoffersites') > -1 ? 'tv' : " +
            "(/dealerinspire/i.test(document.documentElement.outerHTML) ? 'di' : " +
            "(/dealeron|dlron\\.us/i.test(document.documentElement.outerHTML) ? 'do' : '')))"

        // Looks up the vehicle with VIN __VIN__ in the DDC data layer
        private const val DDC_SEARCH_JS =
            "(function(){ var v=(window.DDC&&DDC.dataLayer&&DDC.dataLayer.vehicles)||[];\n" +
            "  for (var i=0;i<v.length;i++){ if((v[i].vin||'').toUpperCase()=='__VIN__'){ var x=v[i];\n" +
            "    return JSON.stringify({ext:x.exteriorColor||'',int:x.interiorColor||'',odo:String(x.odometer||''),\n" +
            "      stock:x.stockNumber||'',cert:!!x.certified,link:x.link||'',trim:x.trim||'',imgs:(x.images||[]).map(function(i){return (i&&i.uri)||i;}).filter(function(u){return typeof u==='string';}).slice(0,24)}); } }\n" +
            "  return window.DDC ? (v.length ? 'none' : '') : 'nodcc'; })()"

        // Image URLs of the first vehicle in the DDC data layer
        private const val DDC_GALLERY_JS =
            "(function(){var v=((window.DDC&&DDC.dataLayer&&DDC.dataLayer.vehicles)||[])[0]||{}; " +
            "return JSON.stringify((v.images||[]).map(function(i){return (i&&i.uri)||i;})" +
            ".filter(function(u){return typeof u==='string';}).slice(0,24));})()"

        // First link containing both __VIN__ and __PATTERN__
        private const val FIND_LINK_JS =
            "(function(){ var v='__VIN__'; var a=[].slice.call(document.querySelectorAll('a'));\n" +
            "  for (var i=0;i<a.length;i++){ var h=(a[i].href||'').split('?')[0]; if(h.toLowerCase().indexOf(v)>-1 && h.indexOf('__PATTERN__')>-1) return h; }\n" +
            "  return document.readyState=='complete' && document.querySelectorAll('a').length>50 ? 'none' : ''; })()"

        // Collects up to 24 vehicle photo URLs from ld+json data and the page HTML
        private const val PHOTOS_JS =
            "(function(v){\n" +
            "  var ld=[], vinHits=[], others=[], seen={};\n" +
            "  function clean(u){ if(!u||typeof u!=='string') return ''; u=u.trim().split(' ')[0].replace(/&amp;/g,'&');\n" +
            "    if(u.indexOf('//')===0) u='https:'+u; if(!/^https?:/i.test(u)) return '';\n" +
            "    if(/\\.(svg|gif)(\\?|\$)/i.test(u) || /logo|icon|sprite|badge|placeholder|spinner|blank|carfax|autocheck|sticker|oem-|banner|thumb|getlibraryimage|secureoffersites|dealerlogo/i.test(u)) return '';\n" +
            "    return u; }\n" +
            "  function key(u){ return u.split('?')[0].replace(/[_-]?\\d{2,4}x\\d{2,4}/g,'').toLowerCase(); }\n" +
            "  function add(list,u){ u=clean(u); if(!u) return; var k=key(u); if(seen[k]) return; seen[k]=1; list.push(u); }\n" +
            "  [].slice.call(document.querySelectorAll('script[type=\"application/ld+json\"]')).forEach(function(s){\n" +
            "    try{ var j=JSON.parse(s.textContent); var objs=Array.isArray(j)?j:[j].concat(j['@graph']||[]);\n" +
            "      objs.forEach(function(o){ if(!o) return; var id=(o.vehicleIdentificationNumber||'').toUpperCase(); if(id && id!==v) return;\n" +
            "        var im=o.image; if(typeof im==='string') add(ld,im); else if(Array.isArray(im)) im.forEach(function(x){ add(ld, typeof x==='string'?x:(x&&(x.url||x.contentUrl))); }); else if(im) add(ld, im.url||im.contentUrl); }); }catch(e){} });\n" +
            "  var html=document.documentElement.outerHTML, re=/https?:\\/\\/[^\"'\\s()<>]+?\\.(?:jpe?g|webp|png)(?:\\?[^\"'\\s()<>]*)?/gi, m;\n" +
            "  var hosts=/(pictures\\.dealer\\.com|images\\.dealer\\.com|inventory|vehicle-?photos|vehicle-?images|dealerinspire|dealereprocess|homenetiol|dealerimages|imagescdn|izmocars|dealerphotos|photomanager|liquidmotors|cdn\\.porsche|pics|photos)/i;\n" +
            "  var n=0; while((m=re.exec(html)) && n<400){ n++; var u=m[0]; if(v && u.toUpperCase().indexOf(v)>-1) add(vinHits,u); else if(hosts.test(u)) add(others,u); }\n" +
            "  var pre=/https:\\/\\/images(?:\\.product)?\\.finder\\.porsche\\.com\\/[0-9a-f-]{36}(?:\\/\\d+)?/g; while((m=pre.exec(html))){ var pu=m[0]; if(!/\\/\\d+\$/.test(pu)) pu+='/960'; add(others,pu); }\n" +
            "  var out = ld.concat(vinHits.length>=3 ? vinHits : vinHits.concat(others));\n" +
            "  // One lone picture that isn't tied to this VIN is almost always the dealer's logo or a placeholder.\n" +
            "  if(out.length===1 && out[0].toUpperCase().indexOf(v)<0) out=[];\n" +
            "  return JSON.stringify(out.slice(0,24));\n" +
            "})('__VIN__')"

        // ── Feature translation ──────────────────────────────────────────────
        // Raw dealership feature names → a one-sentence spoken phrasing.
        private val FIXED: List<Pair<List<String>, String>> = listOf(
            listOf("ceramic") to "It has ceramic brakes, so it stops like a race car.",
            listOf("air suspension", "airmatic", "active suspension", "adaptive air") to "Air suspension, so it rides like a dream.",
            listOf("adaptive suspension", "adaptive damping", "magnetic ride") to "Adaptive suspension reads the road and adjusts on the fly.",
            listOf("rear-axle steering", "rear axle steering", "rear-wheel steering") to "Rear-axle steering makes it super nimble.",
            listOf("massage") to "The seats even have a massage function.",
            listOf("cooled seats", "ventilated") to "It has ventilated seats to keep you cool.",
            listOf("heated rear seats") to "Even the rear seats are heated.",
            listOf("heated front seats", "heated seats", "heated driver seat") to "It has heated seats.",
            listOf("heated steering") to "It has a heated steering wheel.",
            listOf("seat memory", "memory seat", "seats memory") to "Memory seats remember your settings.",
            listOf("nappa") to "It has Nappa leather, the really soft stuff.",
            listOf("alcantara") to "Leather and Alcantara inside, just like a race car.",
            listOf("dinamica") to "Dinamica microsuede inside, super grippy and sporty.",
            listOf("mb-tex", "mb tex", "mbtex") to "The seats are MB-Tex, soft and easy to care for.",
            listOf("sensatec") to "The seats are SensaTec, soft and easy to care for.",
            listOf("vernasca") to "It has Vernasca leather seats.",
            listOf("leatherette", "softex") to "The seats are a premium leatherette, soft and easy to care for.",
            listOf("leather seats", "leather upholstery", "leather seat trim", "leather-appointed") to "It has leather seats.",
            listOf("racing shell", "sport seats", "sports seats") to "Check out these sport seats.",
            listOf("panoramic", "panorama") to "It has a panoramic glass roof.",
            listOf("dual moonroof", "moonroof", "sunroof") to "It has a moonroof.",
            listOf("head-up", "heads-up", "head up display") to "The head-up display puts your speed right on the windshield.",
            listOf("virtual cockpit", "digital cockpit", "mbux", "digital instrument") to "The digital cockpit puts everything right in front of you.",
            listOf("navigation") to "It has built-in navigation.",
            listOf("carplay/android auto", "carplay and android auto", "carplay & android auto") to "It has Apple CarPlay and Android Auto.",
            listOf("apple carplay", "smartphone interface", "smart device integration") to "It has Apple CarPlay.",
            listOf("garage door transmitter", "garage door opener", "homelink") to "It has a built-in garage door opener.",
            listOf("wifi", "wi-fi") to "It has a Wi-Fi hotspot built in.",
            listOf("wireless charging", "wireless phone charging", "wireless charging pad") to "Wireless phone charging right in the console.",
            listOf("ambient lighting") to "Ambient lighting sets the mood at night.",
            listOf("adaptive cruise", "distronic") to "Adaptive cruise control keeps your distance on the freeway.",
            listOf("blind spot", "blind-spot") to "Blind-spot monitoring lights up in the mirrors.",
            listOf("surround view", "360-degree", "360 camera", "360° camera", "parking camera front", "top view camera", "surround camera") to "It has cameras all around for parking.",
            listOf("hands-free liftgate", "power liftgate", "power tailgate") to "It has a power liftgate.",
            listOf("parking sensors", "park assist", "park distance") to "Parking sensors make tight spots easy.",
            listOf("third row", "3rd row") to "Here's the third row. Room for the whole crew.",
            listOf("soft close", "soft-close") to "The doors soft-close on their own.",
            listOf("night vision") to "It even has night vision.",
            listOf("tow hitch", "trailer hitch", "towing package") to "It's ready to tow.",
            listOf("power running board") to "Power running boards drop down when you open the door.",
            listOf("bilstein") to "Off-road suspension with Bilstein shocks.",
            listOf("locking rear differential", "locking differential", "rear locker") to "It has a locking rear differential for when it gets rough.",
            listOf("crawl control") to "Crawl Control handles the throttle and brakes off-road, so you just steer.",
            listOf("skid plate") to "Skid plates protect the underside off-road.",
        )

        /**
         * Pairs map a lowercase spelling to its display form. A List keeps entry order and lets
         * the '&' and 'and' spellings of one name share one display value; one value is written in
         * all capitals. WORDING maps 'premium sound system' and 'premium audio system' to a
         * brandless sentence.
         */
        private val SOUND_BRANDS = listOf(
            "bang & olufsen" to "Bang & Olufsen", "bang and olufsen" to "Bang & Olufsen",
            "burmester" to "Burmester", "harman kardon" to "Harman Kardon",
            "bowers & wilkins" to "Bowers & Wilkins", "bose" to "BOSE",
            "mark levinson" to "Mark Levinson", "meridian" to "Meridian", "revel" to "Revel",
        )

        // Common boilerplate features
        private val SKIP = setOf(
            "side-impact airbags", "side impact airbags", "bench seat", "bluetooth", "keyless ignition",
            "push start", "rear a/c", "power seats", "rain sensing wipers", "keyless entry",
            "rear view camera", "satellite radio", "android auto", "automatic temperature control",
            "emergency communication system", "wireless phone connectivity",
            "exterior parking camera rear", "lane departure", "led headlights",
            "daytime running lights", "led daytime running lights", "auto high-beam headlights",
            "compass", "trip computer", "traction control", "front dual zone a/c", "power steering",
        )

        // ── Specific wording for near-raw feature names ──────────────────────
        private val WORDING = mapOf(
            "heated seats" to "It has heated seats.",
            "ventilated seats" to "It has ventilated seats to keep you cool.",
            "cooled seats" to "It has ventilated seats to keep you cool.",
            "memory seats" to "Memory seats remember your settings.",
            "apple carplay" to "It has Apple CarPlay.",
            "gps navigation" to "It has built-in navigation.",
            "navigation system" to "It has built-in navigation.",
            "moonroof" to "It has a moonroof.",
            "sunroof" to "It has a sunroof.",
            "panoramic roof" to "It has a panoramic glass roof.",
            "wifi hotspot" to "It has a Wi-Fi hotspot built in.",
            "wireless phone charging" to "Wireless phone charging right in the console.",
            "blind spot sensors" to "Blind-spot monitoring lights up in the mirrors.",
            "blind spot monitor" to "Blind-spot monitoring lights up in the mirrors.",
            "lane departure warning" to "Lane departure warning lets you know if you drift.",
            "forward collision warning" to "Forward collision warning watches the road ahead.",
            "adaptive cruise control" to "Adaptive cruise control keeps your distance on the freeway.",
            "third row seat" to "Here's the third row. Room for the whole crew.",
            "leather seats" to "It has leather seats.",
            "premium sound system" to "It has a premium sound system.",
            "heated steering wheel" to "It has a heated steering wheel.",
            "power liftgate" to "It has a power liftgate.",
            "tow hitch" to "It has a tow hitch.",
            "head up display" to "The head-up display puts your speed right on the windshield.",
            "360 camera" to "It has a 360-degree camera for parking.",
            "leather upholstery" to "It has leather seats.",
            "power moonroof" to "It has a power moonroof.",
            "premium audio system" to "It has a premium sound system.",
            "parking sensors" to "Parking sensors make tight spots easy.",
            "head-up display" to "The head-up display puts your speed right on the windshield.",
            "air suspension" to "Air suspension, so it rides like a dream.",
            "exterior parking camera front" to "It has cameras all around for parking.",
            "exterior parking camera left" to "It has cameras all around for parking.",
            "exterior parking camera right" to "It has cameras all around for parking.",
        )
    }
}
