package app.obnovio.services

/**
 * The headless browser the services drive. The real one is injected through [factory];
 * when [factory] is null, [open] returns null.
 */
object Browser {
    @Volatile
    var factory: (suspend () -> BrowserPage?)? = null

    /**
     * Null when no factory is set, or when the factory itself returns null.
     */
    suspend fun open(): BrowserPage? = factory?.invoke()
}
