/*
 * Shows three segmented pickers for speaking style, camera comfort and video length, each held in
 * local Compose state seeded from saved values. A pick updates that state and writes the raw key
 * to Cache.store. The comfort and length picks also change fields on the passed AppSettings.
 * Choice draws the rows and keeps no state of its own, so the caller's selected value sets the
 * highlight.
 */
package app.obnovio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.obnovio.AppSettings
import app.obnovio.services.Cache
import app.obnovio.services.ScriptVoice

/** How your videos should sound — the three questions, asked plainly. */
@Composable
fun StylePickers(settings: AppSettings) {
    // remember keeps these seeds across recompositions, so a later change to the store from
    // elsewhere does not refresh what is shown here.
    var style by remember { mutableStateOf(ScriptVoice.current.raw) }
    // A missing key falls back to "comfortable", and below to "short", so each row always has a
    // selected option.
    var nerves by remember { mutableStateOf(Cache.store.getString("cameraNerves") ?: "comfortable") }
    var length by remember { mutableStateOf(Cache.store.getString("videoLength") ?: "short") }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The options come from ScriptVoice.offered as raw-key-to-label pairs, and the raw key is
        // what gets saved.
        Choice(
            "How you talk",
            ScriptVoice.offered.map { it.raw to it.label },
            style,
        ) { style = it; Cache.store.putString(ScriptVoice.STYLE_KEY, it) }

        Choice(
            "On camera you're",
            listOf("comfortable" to "Comfortable", "nervous" to "A little nervous"),
            nerves,
        ) {
            nerves = it
            Cache.store.putString("cameraNerves", it)
            // Nervous turns talking points off and caps the prompter speed at 9.
            settings.talkingPoints = it != "nervous"
            // For example, a speed of 12 becomes 9 and 7 stays 7. Switching back to comfortable
            // turns talking points on again but leaves the lowered speed as it is.
            if (it == "nervous") settings.prompterSpeed = minOf(settings.prompterSpeed, 9f)
        }

        Choice(
            "Your videos",
            listOf("short" to "Short and sweet", "full" to "Full detail"),
            length,
        ) {
            length = it
            Cache.store.putString("videoLength", it)
            // Any value other than "full" maps to "quick".
            settings.walkMode = if (it == "full") "full" else "quick"
        }
    }
}

/**
 * Draws a caption over one rounded row of options and calls onPick with the raw key of the tapped
 * option.
 */
@Composable
private fun Choice(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    onPick: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = colors.secondary, style = Type.caption.copy(fontWeight = FontWeight.SemiBold))
        Row(
            modifier = Modifier.fillMaxWidth().background(colors.field, RoundedCornerShape(12.dp)).padding(3.dp),
        ) {
            for ((raw, label) in options) {
                // If selected matches no raw key, no option is highlighted.
                val on = raw == selected
                // weight(1f) gives each option an equal share of the row. clickable comes before
                // padding, so the padded area also takes taps.
                Box(
                    modifier = Modifier.weight(1f)
                        .background(if (on) colors.card else Color.Transparent, RoundedCornerShape(10.dp))
                        .clickable { onPick(raw) }.padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (on) colors.ink else colors.secondary,
                        style = Type.subheadline.copy(fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
