package app.obnovio

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The activity that startApp started last. */
lateinit var startedActivity: MainActivity

/** Starts MainActivity as the host does and shows its content. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(prepare: (AppSettings) -> Unit = {}): MainActivity {
    StandInServer.start()
    val app = RuntimeEnvironment.getApplication() as ObnoVioApp
    prepare(app.settings)
    // Created and resumed; its window stays unattached, since the compose host shows the content
    // (and composes on its own thread).
    val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
    startedActivity = activity
    setContent { activity.content!!() }
    return activity
}

/** Waits for the text, running the main looper's work meanwhile. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, timeoutMs: Long = 30_000, substring: Boolean = true) = waitUntil(text, timeoutMs) {
    shadowOf(Looper.getMainLooper()).idle()
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun aSearchListsTheMatchingDealersAndAnUnknownCodeMeetsTheRoadBlock() = runComposeUiTest {
        startApp()
        waitForText("Set up your store")
        onNodeWithText("Your name").performTextInput("Sam Rivers")
        onNodeWithText("Dealership name").performTextInput("Lakeside")
        onNodeWithText("Find my dealership").performClick()
        waitForText("Lakeside Honda")
        onNodeWithText("Lakeside Motors").performClick()
        onNodeWithText("Unlock").performClick()
        waitForText("Enter your store code.")
        onNodeWithText("Store code").performTextInput("ABCD-EFGH-JKMN")
        onNodeWithText("Unlock").performClick()
        waitForText("Whoa, road block!")
        onNodeWithText("Take a test drive (demo store)").performClick()
        waitForText("LotTake Demo Store")
    }

    @Test
    fun aStartAfterTheFullIntroPlaysTheShortOneAndReachesTheApp() = runComposeUiTest {
        mainClock.autoAdvance = false
        // No versionName in the manifest: this version's marker is "1".
        startApp { it.introFullPlayedOn = "1" }
        // The full intro takes over 3 s; the short one is over well before 1.5 s.
        mainClock.advanceTimeBy(1_500)
        onNodeWithText("Set up your store").assertExists()
    }

    @Test
    fun aSavedStoreWhoseCodeIsGoneComesBackToSetupWithTheNotice() = runComposeUiTest {
        val activity = startApp { s ->
            s.dealerName = "Lakeside Motors"; s.storeCode = "ABCDEFGHJKMN"; s.didSetUpDealer = true
        }
        waitForText("Lakeside Motors has been turned off")
        val prefs = activity.getSharedPreferences("obnovio", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("didSetUpDealer", true))
        assertEquals(1, (activity.application as ObnoVioApp).settings.usageLog.split("APP_OPENED").size - 1)
    }
}
