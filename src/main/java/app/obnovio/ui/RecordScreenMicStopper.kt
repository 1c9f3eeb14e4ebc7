/*
 * Wraps MicCapture.stop in a Runnable so a separate thread can run it.
 */
package app.obnovio.ui

import app.obnovio.services.MicCapture

internal class RecordScreenMicStopper(private val mic: MicCapture) : Runnable {
    override fun run() { mic.stop() }
}
