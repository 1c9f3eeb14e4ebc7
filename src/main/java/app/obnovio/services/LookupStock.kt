/*
 * Resolves a typed stock number or VIN into a Vehicle. It first tries the dealer feed, then the
 * store's sites, and fails with a LookupException when neither gives a VIN or a feed match. Once a
 * VIN is known, it is decoded and layered with the factory build sheet, an inventory packet and
 * the dealer page; the last two are fetched concurrently in the caller's scope while the build
 * sheet is read. Later sources mostly fill only empty fields, and a fromFactory flag decides
 * whether dealer-only guesses are dropped or kept as unverified. Trim highlights, wording cleanup
 * and body-style fixes run last, and onStatus reports progress along the way.
 */
package app.obnovio.services

import app.obnovio.model.Vehicle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.lookupStock(service: InventoryService, query: String): Vehicle {
    // Trimming and uppercasing make " abc123 " and "ABC123" look up the same, and the uppercase
    // form is what gets checked as a VIN.
    val q = query.trim().uppercase()

    // 1) Feed first.
    val fromFeed: Vehicle? =
        if (service.feedURL.isNotEmpty()) {
            // A failing feed is treated as no match, so the lookup falls through to the VIN and
            // site checks instead of aborting.
            try { FeedParser.find(q, service.feedURL) } catch (_: Exception) { null }
        } else null

    // A feed vehicle with an empty VIN counts as having no VIN; the query itself is then used only
    // if it passes VIN validation.
    var vin: String? = fromFeed?.vin?.takeIf { it.isNotEmpty() }
    if (vin == null) vin = if (VinDecoder.isValidVIN(q)) q else null

    // 2) Find the VIN on the site (the store's own site, then the other sites).
    if (vin == null && fromFeed == null) {
        // Sites are only searched when neither the feed nor the query gave anything; the store's
        // own site goes first and entries with an empty address are skipped.
        val sites = buildList {
            add(service.website to service.platform)
            addAll(service.otherSites)
        }.filter { it.first.isNotEmpty() }
        for ((site, platform) in sites) {
            service.onStatus?.invoke("Finding stock # $q on ${InventoryService.displayHost(site)}…")
            vin = DealerSiteReader().findVIN(q, site, platform)
            // The first site that returns a VIN ends the search.
            if (vin != null) break
        }
    }

    // With no VIN but a feed hit, the feed vehicle is returned untouched, skipping all enrichment
    // below.
    val foundVin = vin ?: run {
        if (fromFeed != null) return fromFeed
        throw InventoryService.LookupException(
            "We couldn't find stock # $q on your store's website. Double-check the number, or scan the VIN."
        )
    }

    // 3) Decode, then enrich from the factory build sheet, the inventory packet, the dealer site and the trim data
    service.onStatus?.invoke("Decoding the VIN…")
    val decoded = try { VinDecoder.decode(foundVin) } catch (_: Exception) { null }
    // Decoding errors only end the lookup when there is no feed vehicle to fall back on; with
    // both, the feed vehicle is merged with the decoded one.
    var base: Vehicle = when {
        fromFeed != null && decoded != null -> fromFeed.merged(decoded)
        fromFeed != null -> fromFeed
        decoded != null -> decoded
        else -> throw VinDecoder.notFound
    }

    // The dealer site and the inventory packet are fetched in the background
    // while the factory build sheet is read.
    val make = base.make
    // Both tasks start here in the receiver scope, so they overlap with the build-sheet read; make
    // is read before base is changed further.
    val site = async { siteTask(service, foundVin, make) }
    val inv = async { ipTask(foundVin) }

    var fromFactory = false // official factory list? Then never show dealer add-on guesses.
    var factoryPackages: Map<String, List<String>> = emptyMap()

    // Factory build sheet, where the VIN is supported.
    if (BrochureReader.supports(foundVin)) {
        service.onStatus?.invoke("Reading the factory build sheet…")
        val b = BrochureReader.read(foundVin)

        if (b != null) {
            // Only a build sheet that lists options counts as an official factory list.
            fromFactory = b.options.isNotEmpty()
            if (base.exteriorColor.isEmpty()) base.exteriorColor = b.paint
            if (base.interiorColor.isEmpty()) base.interiorColor = b.upholstery
            val specs = base.specs.toMutableMap()
            if (b.wheels.isNotEmpty()) specs["WheelsDesc"] = b.wheels
            if (b.trim.isNotEmpty()) specs["InteriorTrim"] = b.trim
            // Build-sheet specs get a B_ prefix and dealer specs a D_ prefix, so the two sources
            // never overwrite each other's keys.
            b.specs.forEach { (k, v) -> specs["B_$k"] = v }
            base.specs = specs

            val isSedan = listOf("sedan", "coupe", "convertible", "gran coupe")
                .any { base.bodyStyle.lowercase().contains(it) || base.model.lowercase().contains(it) }
            // Tailgate options are dropped when the body style or model name contains a word like
            // "sedan", e.g. body "4dr Sedan".
            val hardware = b.options.filter { !isSedan || !it.lowercase().contains("tailgate") }
            val realOptions = DealerSiteReader.goodFeatures(hardware).filter { f ->
                val l = f.lowercase()
                !listOf("convenience package", "shipping", "storage").any { l.contains(it) }
            }
            // Only unseen entries are appended, so earlier order is kept and no duplicate is
            // added.
            base.features += realOptions.filter { it !in base.features }
            base.features = InventoryService.explainPackages(base.features, b.packages)
            factoryPackages = b.packages

            // Only the first space-separated token is kept, e.g. "382 hp" becomes "382".
            if (base.horsepower.isEmpty()) b.specs["Horsepower"]?.let { base.horsepower = it.split(" ").firstOrNull() ?: it }
            if (base.transmission.isEmpty()) b.specs["Transmission"]?.let { base.transmission = it }
        }
    }

    // Inventory packet highlights
    val ip = inv.await()
    if (ip != null) {
        if (base.exteriorColor.isEmpty()) base.exteriorColor = ip.exterior
        if (base.interiorColor.isEmpty()) base.interiorColor = if (ip.upholstery.isNotEmpty()) ip.upholstery else ip.interior
        val said = DealerSiteReader.goodFeatures(ip.highlights + listOf(ip.upholstery))
        base.features += said.filter { it !in base.features }
        // A packet with six or more highlights is trusted like a factory list.
        if (ip.highlights.size >= 6) fromFactory = true
    }

    // Wait for the dealer site; capped at 4 s when enough is already known
    val filled = if (base.features.size >= 3 && base.exteriorColor.isNotEmpty()) {
        // The 4000 ms cap applies only when at least three features and an exterior color are
        // already known; otherwise the lookup waits as long as the site task runs.
        withTimeoutOrNull(4000) { site.await() }
    } else {
        site.await()
    }
    // On timeout the site task is cancelled so it does not keep running in the caller's scope.
    if (filled == null) site.cancel()
    var trail: MutableList<String> = filled?.second?.toMutableList() ?: mutableListOf()
    var siteRaw: List<String> = emptyList()
    filled?.first?.let { d ->
        siteRaw = d.raw
        if (base.exteriorColor.isEmpty()) base.exteriorColor = d.exterior
        if (base.interiorColor.isEmpty()) base.interiorColor = d.interior
        if (base.stockNumber.isEmpty()) base.stockNumber = d.stock
        val specs = base.specs.toMutableMap()
        if (d.miles.isNotEmpty()) specs["Miles"] = d.miles
        // Unparseable miles default to 1000, so certification is kept for "" but dropped for
        // "120".
        if (d.certified && (d.miles.toIntOrNull() ?: 1000) >= 300) specs["Certified"] = "true"
        if (d.trim.isNotEmpty()) specs["DealerTrim"] = d.trim
        if (d.model.isNotEmpty()) specs["DealerModel"] = d.model
        d.specs.forEach { (k, v) -> specs["D_$k"] = v }
        if (d.priced.isNotEmpty()) specs["PricedOptions"] = d.priced.joinToString("|")
        // Engine and wheel details from the dealer site
        if (base.turbo.isEmpty() && d.specs["Turbo"]?.contains("turbo") == true) base.turbo = "Yes"
        if ((specs["WheelSizeFront"] ?: "").isEmpty()) d.specs["WheelSize"]?.let { specs["WheelSizeFront"] = it }
        // Unlike the colors, dealer horsepower and transmission replace values from earlier
        // sources.
        if (d.horsepower.isNotEmpty()) base.horsepower = d.horsepower
        if (d.transmission.isNotEmpty()) base.transmission = d.transmission
        base.specs = specs
        if (d.photos.isNotEmpty()) base.photos = d.photos
        // This snapshot is taken before dealer features are appended, so maybe holds only
        // unverified items not already known from earlier sources.
        val factorySet = base.features.toSet()
        base.features += d.features.filter { it !in base.features }
        val maybe = d.unverified.filter { it !in factorySet }
        when {
            // With a factory list, these items are removed from the features; otherwise they are
            // recorded as unverified.
            fromFactory -> base.features = base.features.filter { it !in maybe }
            maybe.isNotEmpty() -> base.unverified = maybe
        }
    }

    // Add the highlights we know from the trim data
    val add = TrimLibrary.highlights(base)
    if (add.isNotEmpty()) {
        // Trim highlights move to the front and leave the unverified list, but any that
        // DealerFacts.doubts flags against the raw dealer text are added back as unverified.
        base.features = add + base.features.filter { it !in add }
        base.unverified = base.unverified?.filter { it !in add }
        trail.add("Trim highlights added")

        val dubious = add.filter { DealerFacts.doubts(it, siteRaw) }
        if (dubious.isNotEmpty()) base.unverified = (base.unverified ?: emptyList()) + dubious.filter { it !in (base.unverified ?: emptyList()) }
    }

    // Name the sales packages & tidy the wording
    base.features = ScriptPolish.tidyPackages(InventoryService.explainPackages(base.features, factoryPackages))
    
    // Prefer the richer, scannable wording for the same option across sources
    base.features = DealerFacts.preferRicher(base.features)

    // Sedans and coupes have a trunk, not a liftgate
    val body = base.bodyStyle.lowercase()
    // Replacements yield lowercase text, so "Power Liftgate" becomes "power trunk", and distinct
    // then drops exact duplicates.
    if (listOf("sedan", "saloon", "coupe", "convertible").any { body.contains(it) }) {
        base.features = base.features
            .map { f -> f.replace("power liftgate", "power trunk", ignoreCase = true).replace("hands-free liftgate", "hands-free trunk", ignoreCase = true) }
            .distinct()
    }

    // For 2021+ models, drop these common items from the unverified list
    val isModern = base.year.toIntOrNull()?.let { it >= 2021 } ?: false
    // A year that doesn't parse counts as not modern; only the unverified list is filtered, and
    // the features are left as they are.
    if (isModern) {
        val standard = listOf("carplay", "android auto", "bluetooth", "rear view camera", "rearview camera", "backup camera", "back-up camera")
        base.unverified = base.unverified?.filter { f ->
            val l = f.lowercase()
            standard.none { l.contains(it) }
        }
    }

    // The trail is stored as one " · "-joined spec, and base is reassigned to whatever withSpec
    // returns.
    if (trail.isNotEmpty()) base = base.withSpec("LookupTrail", trail.joinToString(" · "))
    return base
}
