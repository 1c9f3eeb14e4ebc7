/*
 * Renders an expandable card that edits a Vehicle without keeping a copy of it. Every edit builds
 * a new Vehicle with copy or withSpec and passes it to onVehicle, so the caller owns the vehicle
 * and must pass the updated one back before the card shows the change. onChange runs after each
 * toggle tap and on the keyboard's Done action, not on every keystroke. The only state held here
 * is the remembered expanded flag. DetailField draws the text inputs and ChipSection draws the
 * toggle chips for the feature lists.
 */
package app.obnovio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.obnovio.model.Vehicle

/**
 * One tappable card covering paint color, interior, miles and the features a VIN
 * doesn't tell you, plus a one-tap "CPO" toggle. Starts collapsed once the car already
 * has three features and a paint color.
 */
@Composable
fun QuickAddCard(vehicle: Vehicle, onVehicle: (Vehicle) -> Unit, onChange: () -> Unit) {
    // The starting value is worked out once, because remember has no keys, and later vehicle
    // changes don't reset it. For example, 2 features means the card starts expanded, and 3
    // features with exteriorColor "Red" means it starts collapsed.
    var expanded by remember { mutableStateOf(vehicle.features.size < 3 || vehicle.exteriorColor.isEmpty()) }
    val haptics = LocalHapticFeedback.current

    // The whole header row is the tap target that flips expanded, and the hint text and arrow
    // below both follow that flag.
    Column(modifier = Modifier.fillMaxWidth().card(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Rounded.AddCircle, null, tint = DC.sky, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
            Text("Add details", style = Type.headline, color = colors.ink)
            Spacer(Modifier.weight(1f))
            Text(
                if (expanded) "Done" else "Tap what it has",
                style = Type.subheadline, color = colors.secondary
            )
            Icon(
                Icons.Rounded.ExpandMore, null, tint = colors.secondary,
                modifier = Modifier.flipped(expanded)
            )
        }

        // The hint, fields and chips are composed only while expanded, so collapsing removes them
        // and any keyboard focus they held.
        if (expanded) {
            Text(
                "The VIN doesn't tell us everything on used cars. Tap what this one has.",
                style = Type.footnote, color = colors.secondary
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each keystroke sends a fresh copy through onVehicle, while onChange waits for
                // the Done action in DetailField.
                DetailField("Paint color", vehicle.exteriorColor, Modifier.weight(1f),
                    onValue = { onVehicle(vehicle.copy(exteriorColor = it)) }, onDone = onChange)
                DetailField("Interior", vehicle.interiorColor, Modifier.weight(1f),
                    onValue = { onVehicle(vehicle.copy(interiorColor = it)) }, onDone = onChange)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A missing "Miles" spec shows as an empty field. Input is stripped to digits
                // before it is stored, since the number keyboard does not stop pasted text; for
                // example "12,500 mi" becomes "12500".
                DetailField("Miles", vehicle.specs["Miles"] ?: "", Modifier.weight(1f),
                    number = true,
                    onValue = { onVehicle(vehicle.withSpec("Miles", it.filter(Char::isDigit))) },
                    onDone = onChange)
                // cpo is read during composition, and the click below uses that value to choose
                // between clearing the spec with "" and setting it to "true".
                val cpo = vehicle.isCertified
                Text(
                    "CPO",
                    modifier = Modifier.background(
                        if (cpo) DC.coral else DC.coral.copy(alpha = 0.12f), RoundedCornerShape(10.dp)
                    ).clickable {
                        // The haptic pulse fires before the vehicle update, so feedback does not
                        // wait on the caller's recomposition.
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onVehicle(vehicle.withSpec("Certified", if (cpo) "" else "true")); onChange()
                    }.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = if (cpo) Color.White else DC.coral,
                    style = Type.subheadline.copy(fontWeight = FontWeight.SemiBold)
                )
            }

            // Both sections read and write the same vehicle.features, so a line that appeared in
            // both lists would switch on and off in both places together.
            ChipSection("Why this one", QuickAdd.sellingPoints, vehicle, onVehicle, onChange)
            ChipSection("What it has", QuickAdd.equipment, vehicle, onVehicle, onChange)
        }
    }
}

/**
 * Draws a single-line input whose displayed text always comes from value. onValue gets the raw
 * text, and any filtering is left to the caller.
 */
@Composable
private fun DetailField(
    title: String, value: String, modifier: Modifier,
    number: Boolean = false, onDone: () -> Unit, onValue: (String) -> Unit
) {
    Box(modifier = modifier.background(colors.field, RoundedCornerShape(10.dp)).padding(10.dp), contentAlignment = Alignment.TopStart) {
        // The title acts as a placeholder: it is drawn in the same TopStart spot beneath the text
        // field and only while value is empty, so it disappears on the first character.
        if (value.isEmpty()) Text(title, color = colors.tertiary, style = Type.body)
        // onDone is wired only to the IME Done action set in keyboardOptions, so losing focus in
        // other ways does not call it.
        BasicTextField(
            value = value, onValueChange = onValue, modifier = Modifier.fillMaxWidth(),
            textStyle = Type.body.copy(color = colors.ink),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                keyboardType = if (number) KeyboardType.Number else KeyboardType.Text,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            cursorBrush = SolidColor(DC.sky)
        )
    }
}

/**
 * Each item pairs the label shown on the chip with the line stored in vehicle.features. Selection
 * is tracked by the line, not the label.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChipSection(
    title: String, items: List<Pair<String, String>>, vehicle: Vehicle,
    onVehicle: (Vehicle) -> Unit, onChange: () -> Unit
) {
    val haptics = LocalHapticFeedback.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = Type.subheadline.copy(fontWeight = FontWeight.SemiBold), color = colors.ink)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items.forEach { (label, line) ->
                val on = line in vehicle.features
                Row(
                    modifier = Modifier.background(if (on) DC.coral else colors.field, CircleShape)
                        .clickable {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onVehicle(vehicle.copy(features = if (on) vehicle.features - line else vehicle.features + line))
                            onChange()
                        }.padding(horizontal = 11.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The check icon and its spacer appear only on selected chips, which makes
                    // selected chips slightly wider than unselected ones.
                    if (on) {
                        Icon(Icons.Rounded.Check, null, tint = Color.White, modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(label, style = Type.footnote.copy(fontWeight = FontWeight.SemiBold), color = if (on) Color.White else colors.ink)
                }
            }
        }
    }
}
