/*
 * Suspending helper that hands a VIN to IPacketReader.read unchanged.
 */
package app.obnovio.services

private suspend fun lookupIpTask(vin: String) = IPacketReader.read(vin)
