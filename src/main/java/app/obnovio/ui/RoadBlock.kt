/*
 * Shows a blocked screen for a store that has not signed up, with an animated scene of a car
 * bumping into a gate, some explanatory text and action buttons. RoadBlockContent stacks
 * RoadBlockScene above the text, and RoadBlockScene draws Barricade between two cones. The nudge
 * button shares the text from managerNudge through a chooser, and the manager link opens a web
 * page. The detour and demo buttons only call the caller's callbacks. The scene's animation runs
 * in a LaunchedEffect keyed on Unit, so it plays when the scene enters composition.
 */
package app.obnovio.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Construction
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The store name is put into the message exactly as passed, so a name like "Main St Motors"
 * appears as written before the signup link.
 */
fun managerNudge(store: String): String =
    "Hey! Can we get $store signed up for LotTake? It writes a walkaround video script for every car on our lot. https://signup.example"

/** "Whoa, road block!" shown when the chosen store hasn't signed up yet. */
@Composable
fun RoadBlockContent(
    store: String,
    onPickAnother: () -> Unit,
    onDemo: (() -> Unit)?,
) {
    // Captured during composition because the click lambdas below run later, outside composable
    // scope, and need a Context to start activities.
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxWidth().padding(bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RoadBlockScene()
        Spacer(Modifier.height(18.dp))
        Text("Whoa, road block!", color = colors.ink, style = Type.title)
        Spacer(Modifier.height(8.dp))
        Text(
            "$store hasn't signed up for LotTake yet, so the gate's still down. " +
            "Give your manager a nudge and we'll lift it.",
            color = colors.secondary, textAlign = TextAlign.Center,
            style = Type.body,
            modifier = Modifier.padding(horizontal = 28.dp),
        )
        Spacer(Modifier.height(18.dp))
        Column(Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryButton("Nudge my manager", brush = DC.coralGradient, icon = Icons.AutoMirrored.Rounded.Send) {
                // A plain-text ACTION_SEND wrapped in createChooser, so the user picks the
                // messaging app on each tap and the chooser is titled like the button.
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, managerNudge(store))
                }
                ctx.startActivity(Intent.createChooser(send, "Nudge my manager"))
            }
            SoftButton("Take a detour (pick another store)", DC.sky, onClick = onPickAnother)
            // The demo button appears only when the caller passes a non-null onDemo.
            if (onDemo != null) {
                SoftButton("Take a test drive (demo store)", DC.coral, icon = carSide, onClick = onDemo)
            }
            Text(
                "I'm the manager. Sign us up!",
                color = colors.secondary, textAlign = TextAlign.Center,
                style = Type.footnote.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp).clickableNoRipple {
                    // ACTION_VIEW on an https URI hands the support page to whatever app handles
                    // web links.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://signup.example/support.html")))
                },
            )
        }
    }
}

@Composable
private fun RoadBlockScene() {
    val haptics = LocalHapticFeedback.current
    // The offset in dp is measured from the bottom-centre slot of the scene Box, so the car starts
    // 150 dp left of centre.
    val carOffset = remember { Animatable(-150f) }
    var bump by remember { mutableIntStateOf(0) }
    val cones = remember { Animatable(0f) }

    // The first tween runs alongside the rest, but the second launch calls animateTo on the same
    // Animatable 850 ms in, which cancels that tween. With the symmetric EaseInOut curve the car
    // is near 0 dp at that halfway point, then it lunges to 134 and settles at 155. The cone
    // spring's 0.30 damping makes it overshoot and wobble. Each cones.animateTo suspends until it
    // settles, so the 150 ms pause and the return spring follow in order.
    LaunchedEffect(Unit) {
        launch { carOffset.animateTo(150f, tween(1700, easing = EaseInOut)) }
        delay(850)
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        bump = 1
        launch {
            carOffset.animateTo(134f, tween(80))
            carOffset.animateTo(155f, tween(110))
        }
        cones.animateTo(1f, spring(dampingRatio = 0.30f, stiffness = 700f))
        delay(150)
        cones.animateTo(0f, spring(dampingRatio = 0.30f, stiffness = 500f))
    }

    val ink = colors.ink
    // Every child is bottom-centre aligned, so the gate and car offsets below are relative to the
    // horizontal centre.
    Box(Modifier.fillMaxWidth().height(120.dp).padding(top = 26.dp), contentAlignment = Alignment.BottomCenter) {
        // Asphalt
        Canvas(Modifier.fillMaxWidth().height(6.dp).padding(horizontal = 30.dp)) {
            drawRoundRect(ink.copy(alpha = 0.08f), cornerRadius = CornerRadius(3.dp.toPx()))
        }
        // The gate: two cones either side of a striped barricade.
        Row(
            Modifier.offset(x = 34.dp).padding(bottom = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The pivot is at the bottom centre, so the cones tip outward from their base: the
            // left one turns by -14° times the spring value and the right one by +14°.
            Icon(Icons.Rounded.Construction, null, Modifier.size(26.dp).graphicsLayer {
                rotationZ = cones.value * -14f
                transformOrigin = TransformOrigin(0.5f, 1f)
            }, tint = DC.orange)
            Barricade(Modifier.graphicsLayer {
                rotationZ = cones.value * 3f
                transformOrigin = TransformOrigin(0.5f, 1f)
            })
            Icon(Icons.Rounded.Construction, null, Modifier.size(26.dp).graphicsLayer {
                rotationZ = cones.value * 14f
                transformOrigin = TransformOrigin(0.5f, 1f)
            }, tint = DC.orange)
        }
        // The car drives into the gate and bounces.
        Box(Modifier.offset(x = carOffset.value.dp, y = (-2).dp), contentAlignment = Alignment.TopStart) {
            Icon(carSide, null, Modifier.size(46.dp), tint = DC.coral)
            // bump only ever goes from 0 to 1 at impact, so the label appears then and stays for
            // as long as the scene is shown.
            if (bump > 0) {
                Text(
                    "beep beep!",
                    color = DC.sky,
                    style = Type.caption.copy(fontWeight = FontWeight.Black),
                    modifier = Modifier.offset(x = 30.dp, y = (-18).dp),
                )
            }
        }
    }
}

/** A diagonal white/coral striped board on two posts. */
@Composable
private fun Barricade(modifier: Modifier = Modifier) {
    val ink = colors.ink
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(
            Modifier.size(width = 92.dp, height = 20.dp).clip(RoundedCornerShape(4.dp)),
        ) {
            drawRoundRect(Color.White, cornerRadius = CornerRadius(4.dp.toPx()))
            // Each stripe is a parallelogram band/2 (9 dp) wide, sheared by the board height,
            // giving 45° edges and alternating 9 dp coral and white bands.
            val band = 18.dp.toPx()
            val slant = size.height // 45° shear
            // Starting one slant left of zero makes the first stripe's top edge reach the left
            // border. On a 92 dp board, x takes the values -20, -2, 16, 34, 52, 70 and 88, which
            // draws 7 stripes. The clip trims the overflow on the right and at the rounded
            // corners.
            var x = -slant
            while (x < size.width) {
                val p = Path().apply {
                    moveTo(x, size.height); lineTo(x + slant, 0f)
                    lineTo(x + slant + band * 0.5f, 0f); lineTo(x + band * 0.5f, size.height); close()
                }
                drawPath(p, DC.coral)
                x += band
            }
            // Drawn after the stripes so the coral outline sits on top of their cut ends.
            drawRoundRect(
                DC.coral,
                cornerRadius = CornerRadius(4.dp.toPx()),
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }
        // The weighted spacer pushes the two 4 dp posts to the ends of a 70 dp row, leaving a 62
        // dp gap under the wider 92 dp board.
        Row(Modifier.width(70.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Canvas(Modifier.size(width = 4.dp, height = 24.dp)) { drawRect(ink.copy(alpha = 0.55f)) }
            Spacer(Modifier.weight(1f))
            Canvas(Modifier.size(width = 4.dp, height = 24.dp)) { drawRect(ink.copy(alpha = 0.55f)) }
        }
    }
}
