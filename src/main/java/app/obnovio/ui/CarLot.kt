/*
 * Themed Compose widgets for a dealership app: a stock-number key tag, an odometer-style board for
 * the weekly video count, countdown start lights, and a chequered divider strip. Colours come from
 * DC and text styles from Type. Each widget except the strip uses clearAndSetSemantics to give
 * screen readers one phrase in place of its separate visual parts. Only the odometer keeps its own
 * state, which a LaunchedEffect animates each time the count changes.
 */
package app.obnovio.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** AUTO-LOT TAG — dealership key-tag label: a chip with a ring dot + stock number. */
@Composable
fun KeyTag(text: String, modifier: Modifier = Modifier) {
    // The semantics block replaces the child Text's own description, so a screen reader hears
    // "Stock A123" for text "A123" and nothing for the dot.
    Row(
        modifier = modifier
            .background(DC.keyTag, RoundedCornerShape(6.dp))
            .padding(start = 7.dp, top = 4.dp, end = 9.dp, bottom = 4.dp)
            .clearAndSetSemantics { contentDescription = "Stock $text" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(7.dp)
                .background(Color.White.copy(alpha = 0.9f), CircleShape)
                .border(1.dp, Color.Black.copy(alpha = 0.25f), CircleShape)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            color = DC.carbon,
            maxLines = 1,
            style = Type.caption.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp),
        )
    }
}

/**
 * KILOMETERAGE — a mechanical rolling odometer board for the weekly count.
 * Three digit tiles roll like real odometer wheels on mount (staggered, with a
 * flickering numeral while they spin, then settling on the real value).
 */
@Composable
fun OdometerBoard(count: Int, modifier: Modifier = Modifier) {
    // Three tiles can show only 0–999, so 1234 displays as 999 and a negative count as 000.
    val c = count.coerceIn(0, 999)
    // Splits the clamped value into hundreds, tens and units, e.g. 47 becomes [0, 4, 7].
    val target = listOf(c / 100, (c / 10) % 10, c % 10)
    // Remembered state lists survive recomposition, so the tiles start at 0 and dim on first
    // composition and keep their last digits between animation frames.
    val shown = remember { mutableStateListOf(0, 0, 0) }
    val lit = remember { mutableStateListOf(0.15f, 0.15f, 0.15f) } // tile brightness, flickers while spinning
    var settled by remember { mutableStateOf(false) }

    // Keyed on count, so a new count cancels any running roll and starts over; settled is cleared
    // first so leading-zero dimming stays off while the digits spin.
    LaunchedEffect(count) {
        settled = false
        delay(250)
        // tile i stops rolling at frame settleAt[i]; until then it flickers random digits.
        val settleAt = listOf(8, 12, 16)
        // Frames 0–16 run 55 ms apart, so the units tile is settled from frame 16 at the latest,
        // about 880 ms after the 250 ms pause; the hundreds tile settles first, at frame 8.
        repeat(17) {
            repeat(3) { i ->
                if (it >= settleAt[i]) { shown[i] = target[i]; lit[i] = 1f }
                else { shown[i] = (0..9).random(); lit[i] = listOf(0.25f, 0.9f, 0.5f, 1f).random() }
            }
            delay(55)
        }
        // Only now does the leading-zero test below dim the tiles.
        settled = true
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(DC.carbon, RoundedCornerShape(22.dp))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(22.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .clearAndSetSemantics {
                // Uses the unclamped count, and uses the singular only for exactly 1, e.g. "1
                // video this week" and "0 videos this week".
                contentDescription = "$count ${if (count == 1) "video" else "videos"} this week"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "ON THE BOARD",
                color = Color.White.copy(alpha = 0.55f),
                style = Type.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp),
            )
            Text(
                text = when (count) {
                    0 -> "Film your first one this week"
                    1 -> "video this week"
                    else -> "videos this week"
                },
                style = Type.footnote, color = Color.White.copy(alpha = 0.85f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (i in 0 until 3) {
                // For c = 7, tiles 0 and 1 dim so "007" reads with faint zeros; for c = 100 no
                // tile dims, because the test looks only at the value, not the digit shown.
                val leadingZero = settled && ((i == 0 && c < 100) || (i == 1 && c < 10))
                Box(
                    modifier = Modifier
                        .size(width = 30.dp, height = 42.dp)
                        .background(Color.White.copy(alpha = 0.11f), RoundedCornerShape(7.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "${shown[i]}",
                        color = Color.White.copy(alpha = (if (leadingZero) 0.35f else 1f) * lit[i]),
                        fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Start lights for the recording countdown: three lamps light up one by one as the
 * countdown runs (coral), all turning green at GO, with a caption below.
 */
@Composable
fun StartLights(step: Int, modifier: Modifier = Modifier) {
    // Zero or any negative step counts as GO.
    val go = step <= 0
    // Step 3 lights one lamp, 2 lights two, 1 lights three; a step above 3 gives zero or fewer, so
    // no lamp is on.
    val lit = if (go) 3 else 4 - step          // step3→1 … step1→3, step0(GO)→3
    Column(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = if (go) "Recording" else "Recording starts in $step"
        },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(3) { i ->
                val on = i < lit
                // At GO every lamp is on and all switch from coral to green together.
                val color = if (go) DC.green else DC.coral
                // The call sits inside a fixed repeat(3), so each lamp keeps its own animation
                // across recompositions; unlit lamps spring down to 92 % scale and pop back up
                // when lit.
                val pop by animateFloatAsState(
                    targetValue = if (on) 1.0f else 0.92f,
                    animationSpec = spring(dampingRatio = 0.6f, stiffness = 600f), label = "light",
                )
                Box(
                    Modifier.size(46.dp).scale(pop)
                        .then(if (on) Modifier.shadow(14.dp, CircleShape, clip = false, ambientColor = color, spotColor = color) else Modifier)
                        .background(if (on) color else Color.White.copy(alpha = 0.14f), CircleShape)
                        .then(if (!on) Modifier.border(2.dp, Color.White.copy(alpha = 0.22f), CircleShape) else Modifier)
                )
            }
        }
        Text(
            if (go) "Go! You're recording" else "Recording in $step",
            color = Color.White, style = Type.title3.copy(fontWeight = FontWeight.Bold),
        )
        // The cancel hint shows only while counting down, not at GO.
        if (!go) Text("Tap the button again to cancel", color = Color.White.copy(alpha = 0.7f), style = Type.footnote)
    }
}

/** Classic dark/light checkerboard band (racing chequered-flag edge). */
@Composable
fun CheckeredStrip(modifier: Modifier = Modifier) {
    Canvas(
        modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color.Black.copy(alpha = 0.55f))
    ) {
        // Squares are half the strip height, giving two rows; at 8 dp tall each square is 4 dp.
        val sq = size.height / 2f
        // One extra column covers a partial square at the right edge and the clip trims the
        // overflow, e.g. width 101 px with 4 px squares gives 26 columns.
        val cols = (size.width / sq).toInt() + 1
        for (c in 0 until cols) for (r in 0 until 2) {
            // Drawing only cells whose column plus row is even alternates white squares, leaving
            // the dark background to form the other squares.
            if ((c + r) % 2 == 0) {
                drawRect(
                    color = Color.White.copy(alpha = 0.9f),
                    topLeft = Offset(c * sq, r * sq),
                    size = androidx.compose.ui.geometry.Size(sq, sq),
                )
            }
        }
    }
}
