/*
 * Covers the walkaround recorder under Robolectric with Skiko-rendered Compose at fixed screen
 * sizes. openRecordScreen opens the sample car's script, goes to the record screen, checks that
 * camera and microphone were requested together, and answers the request. Tests then record takes
 * and check the teleprompter's scrolling and pausing, the saved files, the fitted copy that is
 * shared, and the usage log. A separate test runs VideoFitter and Captioner directly on an
 * ffmpeg-made clip to check that no copy is left when a fit fails or an export is cancelled.
 */
package app.obnovio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import app.obnovio.services.Captioner
import app.obnovio.services.VideoFitter
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the sample car's record screen, which asks for the camera and microphone; answers as the user does. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.openRecordScreen(allow: Boolean): AppSettings {
    // Starts from the sample car's script screen, whose settings are returned.
    val settings = openSample()
    onNodeWithText("Record the walkaround").performScrollTo().performClick()
    waitForText("Teleprompter")
    // Robolectric records the last permission request made by the started activity.
    val request = shadowOf(startedActivity).lastRequestedPermission
    // Both permissions are requested in one request, camera first.
    assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
    // Granting in the application shadow first means permission checks made after the callback
    // agree with the answer delivered below.
    if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
    val answer = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // One result per requested permission, so the array has two entries, both with the same
    // answer.
    startedActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { answer })
    return settings
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RecordTest {
    /**
     * Portrait phone size in pixels; the landscape test swaps width and height.
     */
    private val phone = Size(824f, 1832f)

    @Test
    fun inLandscapeTheShellRecordsATakeATapPausesThePrompterAndTheTipFollowsTips() = runSkikoComposeUiTest(Size(1832f, 824f), Density(2f)) {
        val settings = openRecordScreen(allow = true)
        waitForText("Tap the script to pause it")
        // The pause tip has been shown exactly once at this point; the count is a Float.
        assertEquals(1f, settings.pauseTipShownCount)
        onNodeWithText("Record").performClick()
        // An exact match, so only the Stop button is found and not other text containing "Stop".
        waitForText("Stop", substring = false)
        val line = onNodeWithText("Let me walk you around", substring = true)
        // Reads the line's y, lets 500 ms of real time and 100 ms of test clock pass, then returns
        // how far the line rose. A value above zero means the script is scrolling.
        fun moved(): Float {
            val top = line.fetchSemanticsNode().positionInRoot.y
            Thread.sleep(500); mainClock.advanceTimeBy(100)
            return top - line.fetchSemanticsNode().positionInRoot.y
        }
        assertTrue(moved() > 0f)
        // The point, in root pixels, that the test taps to toggle the prompter.
        val prompter = Offset(300f, 400f)
        onRoot().performTouchInput { click(prompter) }
        // Lets the tap take effect before the next measurement.
        mainClock.advanceTimeBy(100)
        // Exactly 0 means the script stayed still for the whole window.
        assertEquals(0f, moved())
        // A second tap on the same point resumes scrolling.
        onRoot().performTouchInput { click(prompter) }
        assertTrue(moved() > 0f)
        onNodeWithText("Stop").performClick()
        waitForText("Take saved", 30_000)

        onNodeWithContentDescription("Close").performClick()
        waitForText("The script")
        // With tips turned off, reopening the record screen must not show the pause tip again.
        settings.showTips = false
        onNodeWithText("Record the walkaround").performScrollTo().performClick()
        waitForText("Teleprompter")
        assertTrue(onAllNodes(hasText("Tap the script", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aTakeIsRecordedFittedAndShared() = runSkikoComposeUiTest(phone, Density(2f)) {
        val app = RuntimeEnvironment.getApplication()
        val settings = openRecordScreen(allow = true)
        // Chooses the generic share path, which is why the button below reads "Send with Other
        // texting tool".
        settings.sendWith = "other"
        waitForText("Here's the Carmine Red 911 Carrera GTS")
        waitForText("The speech model isn't available")
        // A tap during the countdown cancels it: the take that follows at once is the only one.
        onNodeWithText("Record").performClick()
        val countdown = hasContentDescription("Recording starts in", substring = true)
        // The second tap must land while the countdown is showing, or it would not test
        // cancelling.
        waitUntil("countdown") { onAllNodes(countdown).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Record").performClick()
        // The countdown is gone as soon as the second tap is handled.
        assertTrue(onAllNodes(countdown).fetchSemanticsNodes().isEmpty())
        onNodeWithText("Record").performClick()
        waitForText("Stop", substring = false)
        onNodeWithText("Stop").performClick()

        waitForText("Take saved", 30_000)
        // Three taps on Record still log one VIDEO_RECORDED, since the cancelled countdown
        // recorded nothing.
        assertEquals(1, settings.usageLog.split("\"VIDEO_RECORDED\"").size - 1)
        // Two files starting with "walkaround-" are expected, and exactly one of them is the .mp4
        // take.
        val take = File(app.filesDir, "walkarounds").listFiles()!!.filter { it.name.startsWith("walkaround-") }
            .also { assertEquals(2, it.size) }.single { it.name.endsWith(".mp4") }
        // The take is over the 4,700,000-byte mark, so the fit button has work to do.
        assertTrue(take.length() > 4_700_000)

        onNodeWithText("Make it fit to send (under 5 MB)").performClick()
        // The main looper is drained on each poll so that work posted to it can finish. The fit is
        // done when no "Make it fit" text remains.
        waitUntil("fitted", 30_000) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            onAllNodes(hasText("Make it fit", substring = true)).fetchSemanticsNodes().isEmpty()
        }
        val fitted = File(app.filesDir, "walkarounds").listFiles()!!.single { it.name.startsWith("obnovio-fit-") }
        // The fitted copy is non-empty and at most 4,700,000 bytes.
        assertTrue(fitted.length() in 1..4_700_000)

        onNodeWithText("Send with Other texting tool").performClick()
        // The started activity is a chooser whose EXTRA_INTENT holds the actual send intent.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The fitted copy is shared, not the original take.
        assertEquals(Uri.fromFile(fitted), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(1, settings.usageLog.split("\"VIDEO_SHARED\"").size - 1)
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun aFitStillOverTheCapOrACancelledExportLeavesNoCopy() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "walkarounds").apply { mkdirs() }
        val take = File(dir, "walkaround-1.mp4")
        // Makes a 3 s, 1280×720, 30 fps test pattern with a sine tone in H.264. waitFor blocks
        // until ffmpeg exits; its exit code is not checked.
        ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc2=size=1280x720:rate=30",
            "-f", "lavfi", "-i", "sine", "-t", "3", "-c:v", "libx264", "-preset", "ultrafast", take.path).start().waitFor()
        // Every output of the fitter and captioner counts as a copy if its name starts with
        // "obnovio-".
        fun copies() = dir.listFiles()!!.filter { it.name.startsWith("obnovio-") }
        // Three seconds at the 250 kbps floor can't get under 20 KB.
        assertNull(withMainLooper { VideoFitter.fit(app, take, 20_000) })
        // A failed fit leaves no partial file behind.
        assertTrue(copies().isEmpty())
        // The user leaves the screen while a copy is being made.
        for (export in listOf<suspend () -> File?>({ VideoFitter.fit(app, take, 20_000) },
            { Captioner.burn(app, take, listOf(Captioner.Phrase("Hi", 0.0, 1.0))) })) {
            // Started on IO so the test thread can watch the folder and drain the looper.
            val job = GlobalScope.async(Dispatchers.IO) { export() }
            // Waits until the export has written its copy. If the job finishes first, the count
            // below no longer tests cancelling.
            while (copies().isEmpty() && !job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            // Exactly one copy exists while the export is running.
            assertEquals(1, copies().size)
            job.cancel()
            // The copy must be gone right after cancel is called.
            assertTrue(copies().isEmpty())
        }
    }

    @Test
    fun refusedTheCameraRecordAsksForIt() = runSkikoComposeUiTest(phone, Density(2f)) {
        // The user refuses, so the screen opens without the camera.
        openRecordScreen(allow = false)
        onNodeWithText("Record").performClick()
        waitForText("Allow the camera to record a walkaround.")
    }
}
