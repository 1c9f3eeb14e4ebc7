/*
 * Runs the phrases through Captioner.alignToScript with the spoken lines, then Captioner.phrases.
 */
package app.obnovio.ui

import app.obnovio.services.Captioner

internal fun captionPhrases(words: List<Captioner.Phrase>, spokenLines: List<String>) =
    Captioner.phrases(Captioner.alignToScript(words, spokenLines))
