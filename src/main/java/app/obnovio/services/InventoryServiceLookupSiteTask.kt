/*
 * Calls readAnyStore for a VIN and make, and returns its result paired with the list that was
 * passed to it.
 */
package app.obnovio.services

internal suspend fun siteTask(
    service: InventoryService,
    vin: String,
    make: String,
): Pair<DealerSiteReader.Result?, List<String>> {
    val t = arrayListOf<String>()
    return service.readAnyStore(vin, make, t) to t
}
