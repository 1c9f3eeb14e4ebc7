/*
 * Plays the launch screen and calls onDone once it ends. On first composition it reads the system
 * animator duration scale and the package version name. It compares the version with the marker
 * kept in settings to pick the short, reduced-motion or full path, and one LaunchedEffect drives a
 * set of remembered Animatables along that path. The layout reads those values in graphicsLayer
 * blocks and sizes, so each frame follows the animation. Every path ends in finish(), which a tap
 * can call first, and a flag keeps onDone to a single call.
 */
package app.obnovio.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.TransformOrigin
import app.obnovio.AppSettings
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The launch intro. The first launch of a version plays the full intro: the car
 * drives in to the logo, with speed lines, dust and stars, then the word and the
 * tagline appear. Later launches of the same version get a short logo intro.
 *
 * Built from value animations. A tap anywhere ends the intro; reduced motion gets
 * a static lockup held for 700ms.
 */
@Composable
fun LaunchIntro(onDone: () -> Unit, settings: AppSettings? = null) {
    val context = LocalContext.current
    // A scale of exactly 0, which means animations are off in system settings, counts as reduced
    // motion; the 1f default applies when the setting is absent. The value is remembered, so
    // changing the setting mid-intro has no effect.
    val reduceMotion = remember {
        Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) == 0f
    }
    // Build marker: the full intro plays once per app version.
    val today = remember {
        try {
            // A null versionName or any lookup failure falls back to "1", so all such builds share
            // one marker.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1"
        } catch (_: Exception) {
            "1"
        }
    }
    // The full intro already played for this version: show the short one.
    val isShort = remember { settings?.introFullPlayedOn == today }
    // Lets the long-running effect call the latest onDone rather than the one captured at first
    // composition.
    val done by rememberUpdatedState(onDone)
    // The intro ending and a tap both lead here; onDone runs only once.
    var finished by remember { mutableStateOf(false) }
    fun finish() {
        if (!finished) {
            finished = true
            done()
        }
    }

    val logoSize = 112f
    // With a logo size of 112 this is -(56 + 44) = -100 dp. The stars are placed relative to it.
    val contactX = -(logoSize / 2f + 44f) // x at which the car meets the logo

    // The car starts 900 dp left of centre.
    val carX = remember { Animatable(-900f) }
    val carTilt = remember { Animatable(0f) }
    val speed = remember { Animatable(0f) }
    val skid = remember { Animatable(0f) }
    val logoTilt = remember { Animatable(0f) }
    val logoNudge = remember { Animatable(0f) }
    val stars = remember { Animatable(0f) }
    // The short intro starts the logo small and hidden.
    val logoScale = remember { Animatable(if (isShort) 0.7f else 1f) }
    val logoAlpha = remember { Animatable(if (isShort) 0f else 1f) }
    val wordAlpha = remember { Animatable(0f) }
    // The word starts 14 dp below its resting place; the reduced-motion path snaps it to 0.
    val wordOffset = remember { Animatable(14f) }
    val tagAlpha = remember { Animatable(0f) }

    // Keyed on Unit, so it runs once while this composable stays in composition. If it leaves, the
    // coroutine is cancelled and finish() is never reached.
    LaunchedEffect(Unit) {
        when {
            isShort -> {
                coroutineScope {
                    // Each join() makes the next step wait until that part's job completes, so
                    // part two starts only after part one.
                    introPartOne(logoScale, logoAlpha, wordAlpha, wordOffset).join()
                    introPartTwo(wordAlpha, wordOffset, tagAlpha).join()
                }
                // The short path holds its final frame for 350 ms.
                delay(350)
            }
            else -> {
                // The marker is stored before any animation, on both the reduced-motion and the
                // full path. An intro cut short still counts as played for this version.
                settings?.introFullPlayedOn = today
                when {
                    reduceMotion -> {
                        coroutineScope {
                            // Each snap runs as its own child; coroutineScope returns only after
                            // all three, and then the lockup stays for 700 ms.
                            launch { wordAlpha.snapTo(1f) }
                            launch { wordOffset.snapTo(0f) }
                            launch { tagAlpha.snapTo(1f) }
                        }
                        delay(700)
                    }
                    else -> {
                        delay(150)
                        // coroutineScope returns only when every child launched in it has
                        // finished, so finish() waits for the whole sequence.
                        coroutineScope {
                            launchIntroSequence(carX, contactX, speed, carTilt, skid, logoNudge, logoTilt, stars, wordAlpha, wordOffset, tagAlpha)
                        }
                    }
                }
            }
        }
        // Reached on every path unless cancelled; if a tap already called finish(), the flag makes
        // this call do nothing.
        finish()
    }

    val c = colors
    // The infinite start and end offsets make the gradient run from the top-right corner to the
    // bottom-left corner, whatever the box size. Tapping the background calls finish() early.
    Box(
        Modifier.fillMaxSize()
            .background(Brush.linearGradient(listOf(c.heroStart, c.heroEnd), start = Offset(Float.POSITIVE_INFINITY, 0f), end = Offset(0f, Float.POSITIVE_INFINITY)))
            .clickableNoRipple { finish() },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A fixed 140 dp stage. The car, dust, logo and stars all sit at its centre and move
            // only by translation, so their motion never shifts the text below.
            Box(Modifier.height(140.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Dust at the contact point.
                Column(
                    Modifier.graphicsLayer {
                        // The dust trails the car by 100 dp plus half the skid length. For
                        // example, carX = -100 and skid = 40 give -100 - 100 - 20 = -220 dp.
                        val contact = carX.value - 100f - skid.value / 2f
                        translationX = (contact - 0f).dp.toPx()
                        translationY = 34.dp.toPx()
                    },
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // The mark widths follow skid: skid = 40 gives marks of 40 and 32 dp, and 0
                    // gives zero width. Reading skid.value here, outside graphicsLayer, recomposes
                    // the marks on every frame.
                    Box(Modifier.size(skid.value.dp, 4.dp).background(c.ink.copy(alpha = 0.22f), RoundedCornerShape(2.dp)))
                    Box(Modifier.size((skid.value * 0.8f).dp, 4.dp).background(c.ink.copy(alpha = 0.16f), RoundedCornerShape(2.dp)))
                }
                // The car with its trailing speed lines.
                Row(
                    Modifier.graphicsLayer { translationX = (carX.value - 30f).dp.toPx(); translationY = 12.dp.toPx() },
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The speed lines fade with speed and are invisible at 0.
                    Column(
                        Modifier.graphicsLayer { alpha = speed.value },
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        Box(Modifier.size(46.dp, 4.dp).background(DC.sky.copy(alpha = 0.55f), RoundedCornerShape(2.dp)))
                        Box(Modifier.size(30.dp, 4.dp).background(DC.sky.copy(alpha = 0.35f), RoundedCornerShape(2.dp)))
                        Box(Modifier.size(52.dp, 4.dp).background(DC.sky.copy(alpha = 0.55f), RoundedCornerShape(2.dp)))
                    }
                    // The tilt pivots on the car's bottom-right corner.
                    Icon(
                        carSide, null, Modifier.size(80.dp).graphicsLayer {
                            rotationZ = carTilt.value
                            transformOrigin = TransformOrigin(1f, 1f)
                        }, tint = DC.coral,
                    )
                }
                // The logo; nudge and tilt pivot on its bottom edge.
                LogoMark(
                    logoSize.dp,
                    Modifier.graphicsLayer {
                        translationX = logoNudge.value.dp.toPx()
                        rotationZ = logoTilt.value
                        transformOrigin = TransformOrigin(0.5f, 1f)
                        // Scale uses the same bottom-centre origin, so the short intro's logo
                        // grows from 0.7 out of its bottom edge.
                        scaleX = logoScale.value
                        scaleY = logoScale.value
                        alpha = logoAlpha.value
                    },
                )
                // Star position is x = 40 + contactX + stars*dx and y = (10 + dy)*stars - 10. At
                // stars = 0 all three sit at (-60, -10) at scale 0.2. At stars = 1 the first star
                // is at x = 40 - 100 - 8 = -68 and y = -38 - 10 = -48, at full scale.
                listOf(
                    (-48f to -8f) to 18, // y delta, x delta, font size
                    (-30f to 18f) to 13,
                    (-64f to 6f) to 15,
                ).forEachIndexed { i, (delta, sp) ->
                    val (dy, dx) = delta
                    Text(
                        "✦",
                        Modifier.graphicsLayer {
                            translationX = (40f + contactX + stars.value * dx).dp.toPx()
                            translationY = ((10f + dy) * stars.value + -10f).dp.toPx()
                            scaleX = 0.8f * stars.value + 0.2f
                            scaleY = 0.8f * stars.value + 0.2f
                            // Only alpha is clamped. A value of stars outside 0..1 still changes
                            // position and scale, but the alpha stays within its valid range.
                            alpha = stars.value.coerceIn(0f, 1f)
                        },
                        color = if (i == 1) DC.coral else DC.sky,
                        fontSize = sp.sp,
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            // The word fades in and slides by wordOffset dp; the tagline below only fades.
            Text(
                "LotTake", Modifier.graphicsLayer { alpha = wordAlpha.value; translationY = wordOffset.value.dp.toPx() },
                color = c.ink, style = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Geist, letterSpacing = (-0.6).sp),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Every car. Every word. One take.", Modifier.graphicsLayer { alpha = tagAlpha.value },
                color = c.ink.copy(alpha = 0.6f), style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Geist),
            )
        }
    }
}
