package app.obnovio.services

// Loads the storefront, then polls the detect script up to 16 times at 500 ms
// intervals and returns the first platform signature seen.
internal suspend fun detectPlatform(
    page: BrowserPage,
    storefrontUrl: String,
): String {
    page.load(storefrontUrl)
    var loaded = false
    repeat(16) {
        kotlinx.coroutines.delay(500)
        // A null result skips only this poll. All 16 polls still take about 8 s in total.
        val raw = page.eval(DealerSiteReader.DETECT_JS) ?: return@repeat
        val parts = raw.split("|")
        // A porsche.com host means Porsche.
        val host = page.currentUrl()?.let { hostOf(it) } ?: ""
        // The host check runs before the script fields, so a porsche.com host wins over any
        // reported signature.
        if (host.endsWith(".porsche.com"))
            return DealerSiteReader.Platform.PORSCHE.raw
        if (parts.firstOrNull() == "dealercom") return DealerSiteReader.Platform.DEALER_COM.raw
        // The size checks keep short results from indexing past the end.
        if (parts.size > 2 && parts[2] == "tv") return DealerSiteReader.Platform.TEAM_VELOCITY.raw
        if (parts.size > 2 && parts[2] == "di") return DealerSiteReader.Platform.DEALER_INSPIRE.raw
        if (parts.size > 2 && parts[2] == "do") return DealerSiteReader.Platform.DEALER_ON.raw
        // A large second field marks the page as loaded; it is reported as
        // OTHER only if no signature matches in any poll.
        if (parts.size > 1 && (parts[1].toIntOrNull() ?: 0) > 20000) loaded = true
    }
    // An empty string means no signature matched and the page never counted as loaded.
    return if (loaded) DealerSiteReader.Platform.OTHER.raw else ""
}
