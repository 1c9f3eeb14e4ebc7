/*
 * Tests three pure helpers without Android or a UI. VoiceFollower's position advances through
 * loaded script lines as heard words match them. StoreAccess normalises and formats store codes.
 * Captioner takes heard words onto the script's spelling and then groups them into caption
 * phrases.
 */
package app.obnovio

import app.obnovio.services.Captioner
import app.obnovio.services.Captioner.Phrase
import app.obnovio.services.StoreAccess
import app.obnovio.services.VoiceFollower
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun voiceFollowerMovesForwardOnHeardWordsOnly() {
        val f = VoiceFollower()
        f.load(listOf("Here is the beautiful Carmine Red coupe", "Look at these ceramic brakes behind the wheels"))
        // Five words from the first line move the position partway into it, between 0 and 1.
        f.onWords(listOf("here", "is", "the", "beautiful", "carmine"), false)
        val first = f.position
        assertTrue(first > 0.0 && first < 1.0)
        f.onWords(listOf("ceramic", "brakes"), true)
        // Words from the second line move the position past 1.0, into the second line.
        assertTrue(f.position > 1.0)
        val before = f.position
        f.onWords(listOf("beautiful"), true)
        // A word from an earlier line leaves the position exactly where it was; it never moves
        // back.
        assertEquals(before, f.position, 0.0)
    }

    @Test
    fun storeCodesAreCleanedFromLinksAndPrettyPrinted() {
        assertEquals("ABCDEFGHJKMN", StoreAccess.clean("https://x.example/join/abcd-efgh-jkmn"))
        // The part after # is used, not the "ZZZZ" path segment; spaces are dropped and letters
        // uppercased.
        assertEquals("ABCDEFGHJKMN", StoreAccess.clean("https://x.example/join/ZZZZ#ABCD EFGH JKMN"))
        // Eleven characters are one short, so the result is null.
        assertNull(StoreAccess.clean("ABCD-EFGH-JKM"))
        // A code containing O is refused.
        assertNull(StoreAccess.clean("ABCD-EFGH-JKMO"))
        // Twelve characters are grouped into three blocks of four joined by dashes.
        assertEquals("ABCD-EFGH-JKMN", StoreAccess.pretty("ABCDEFGHJKMN"))
    }

    @Test
    fun captionsTakeTheScriptSpellingAndGroupIntoShortPhrases() {
        // The number is heard as three separate tokens, and "burmister" is misheard; there is a
        // gap from 1.1 s to 2.0 s.
        val heard = listOf(Phrase("it", 0.0, 0.2), Phrase("has", 0.2, 0.4), Phrase("3", 0.4, 0.5), Phrase("0", 0.5, 0.6),
            Phrase("5", 0.6, 0.7), Phrase("horsepower,", 0.7, 1.1), Phrase("burmister", 2.0, 2.5))
        val aligned = Captioner.alignToScript(heard, listOf("It has 305 horsepower.", "Burmester sound."))
        // "3", "0" and "5" merge into "305", and spellings and capitals come from the script. The
        // comma on "horsepower," is kept from what was heard.
        assertEquals(listOf("It", "has", "305", "horsepower,", "Burmester"), aligned.map { it.text })
        // The merged "305" starts where "3" started, at 0.4.
        assertEquals(0.4, aligned[2].start, 0.0)
        val phrases = Captioner.phrases(aligned)
        // The phrases split between "horsepower," and "Burmester", where the heard times jump from
        // 1.1 to 2.0.
        assertEquals(listOf("It has 305 horsepower,", "Burmester"), phrases.map { it.text })
        assertTrue(phrases[0].end <= phrases[1].start)
    }
}
