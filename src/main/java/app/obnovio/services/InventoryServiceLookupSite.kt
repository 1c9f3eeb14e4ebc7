/*
 * Suspends until the given site lookup completes, then returns its result paired with its string
 * list.
 */
package app.obnovio.services

import kotlinx.coroutines.Deferred

private suspend fun lookupSite(
    siteTask: Deferred<Pair<DealerSiteReader.Result, List<String>>>,
): Pair<DealerSiteReader.Result, List<String>> = siteTask.await()
