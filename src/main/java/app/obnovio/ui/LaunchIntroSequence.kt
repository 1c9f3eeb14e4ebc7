package app.obnovio.ui

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs the launch intro: staged animations separated by fixed delays. */
suspend fun CoroutineScope.launchIntroSequence(
    carX: Animatable<Float, AnimationVector1D>,
    contactX: Float,
    speed: Animatable<Float, AnimationVector1D>,
    carTilt: Animatable<Float, AnimationVector1D>,
    skid: Animatable<Float, AnimationVector1D>,
    logoNudge: Animatable<Float, AnimationVector1D>,
    logoTilt: Animatable<Float, AnimationVector1D>,
    stars: Animatable<Float, AnimationVector1D>,
    wordAlpha: Animatable<Float, AnimationVector1D>,
    wordOffset: Animatable<Float, AnimationVector1D>,
    tagAlpha: Animatable<Float, AnimationVector1D>,
) {
    // ── Step 1: speed ramps up, car drives in ──────────────────────────
    launch { animateSpeed(speed) }
    // The delays count from each launch, not from completion, so earlier animations keep running
    // into later steps.
    launch { launchIntroCarXArrive(carX, contactX) }
    delay(320L)

    // ── Step 2: speed settles, car tilts and skids ─────────────────────
    launch { launchIntroSpeedReset(speed) }
    launch { launchIntroCarTiltIn(carTilt) }
    // Each animateTo on the same Animatable cancels the one still running, so the later call
    // controls carX.
    launch { animateCarXSettle(carX, contactX) }
    launch { launchIntroSkidSwing(skid) }
    delay(280L)

    // ── Step 3: logo nudges and tilts, stars pop in, car levels ────────
    launch { launchIntroLogoNudge(logoNudge) }
    launch { animateLogoTilt(logoTilt) }
    launch { animateStars(stars) }
    launch { animateCarTiltOvershoot(carTilt) }
    launch { launchIntroCarXSlideOut(carX, contactX) }
    delay(200L)

    // ── Step 4: logo and car tilt settle ───────────────────────────────
    launch { animateLogoNudgeSettle(logoNudge) }
    // This runs 200 ms after animateLogoTilt, so it may cut the tilt spring short.
    launch { animateLogoTiltSettle(logoTilt) }
    launch { animateCarTiltSettle(carTilt) }
    delay(500L)

    // ── Step 5: stars fade, car eases to just short of the contact point
    launch { animateStarsFade(stars) }
    // This call is awaited, not launched, so step 6 starts only after the 400 ms tween ends.
    carX.animateTo(
        contactX - 70,
        tween(400, easing = FastOutSlowInEasing),
    )

    // ── Step 6: car moves off, skid settles ────────────────────────────
    launch { animateCarXExit(carX) }
    launch { animateSkidFade(skid) }
    delay(150L)

    // ── Step 7: wordmark fades and slides in ───────────────────────────
    launch { launchIntroWordAlphaFadeIn(wordAlpha) }
    launch { launchIntroWordOffsetSpring(wordOffset) }
    delay(250L)

    // ── Step 8: tagline fades in ───────────────────────────────────────
    launch { launchIntroTagAlphaFadeIn(tagAlpha) }
    // Children run in the receiver scope, so returning does not wait for them. The minimum total
    // is 320+280+200+500+400+150+250+1100 = 3200 ms.
    delay(1100L) // hold the finished frame
}
