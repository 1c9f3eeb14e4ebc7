/*
 * Suspending helper that hands a VIN to IPacketReader.read unchanged.
 */
package app.obnovio.services

internal suspend fun ipTask(vin: String) = IPacketReader.read(vin)
