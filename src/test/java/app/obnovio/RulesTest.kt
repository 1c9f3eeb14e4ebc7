package app.obnovio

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
        f.onWords(listOf("here", "is", "the", "beautiful", "carmine"), false)
        val first = f.position
        assertTrue(first > 0.0 && first < 1.0)
        f.onWords(listOf("ceramic", "brakes"), true)
        assertTrue(f.position > 1.0)
        val before = f.position
        f.onWords(listOf("beautiful"), true)
        assertEquals(before, f.position, 0.0)
    }

    @Test
    fun storeCodesAreCleanedFromLinksAndPrettyPrinted() {
        assertEquals("ABCDEFGHJKMN", StoreAccess.clean("https://x.example/join/abcd-efgh-jkmn"))
        assertEquals("ABCDEFGHJKMN", StoreAccess.clean("https://x.example/join/ZZZZ#ABCD EFGH JKMN"))
        assertNull(StoreAccess.clean("ABCD-EFGH-JKM"))
        assertNull(StoreAccess.clean("ABCD-EFGH-JKMO"))
        assertEquals("ABCD-EFGH-JKMN", StoreAccess.pretty("ABCDEFGHJKMN"))
    }
}
