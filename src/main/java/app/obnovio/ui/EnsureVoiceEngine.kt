package app.obnovio.ui

import android.content.Context

import app.obnovio.services.VoskEngine

/**
 * The context is passed unchanged to VoskEngine.ensure.
 */
internal fun ensureVoiceEngine(context: Context) {
    // Starts the voice engine for this context.
    VoskEngine.ensure(context)
}
