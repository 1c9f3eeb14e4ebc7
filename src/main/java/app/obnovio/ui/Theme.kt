/*
 * Builds the app's visual layer in Compose: a Geist font family and type scale, light and dark
 * palettes passed down through a static composition local, and reusable controls and modifiers
 * that read them. ObnoVioTheme reads system dark mode, picks one palette, provides it as LocalDC
 * and wraps content in MaterialTheme with a matching color scheme and GeistTypography, after which
 * the colors getter returns that palette anywhere below. The buttons and click modifiers follow
 * one pattern: a remembered MutableInteractionSource whose pressed state drives a spring scale,
 * with ripple indication turned off. Label sizes go through cappedSp so system font scaling stops
 * growing them past a ceiling.
 */
package app.obnovio.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obnovio.R

import kotlin.math.sin

/**
 * Each weight maps to its own font resource, so Text with one of these six weights uses a real
 * face rather than a synthesized bold.
 */
val Geist = FontFamily(
    Font(R.font.geist_regular, FontWeight.Normal),
    Font(R.font.geist_medium, FontWeight.Medium),
    Font(R.font.geist_semibold, FontWeight.SemiBold),
    Font(R.font.geist_bold, FontWeight.Bold),
    Font(R.font.geist_extrabold, FontWeight.ExtraBold),
    Font(R.font.geist_black, FontWeight.Black),
)

/**
 * Default Material type scale with Geist swapped in: headlineSmall and titleLarge are bold,
 * titleMedium, titleSmall and labelLarge semibold; body styles and labelLarge use zero letter spacing.
 */
private val GeistTypography: Typography = Typography().run {
    // run makes the default Typography the receiver, so the unqualified names on the right are its
    // stock styles, and each copy changes only the attributes named, keeping the stock size and
    // line height.
    copy(
        displayLarge = displayLarge.copy(fontFamily = Geist),
        displayMedium = displayMedium.copy(fontFamily = Geist),
        displaySmall = displaySmall.copy(fontFamily = Geist),
        headlineLarge = headlineLarge.copy(fontFamily = Geist),
        headlineMedium = headlineMedium.copy(fontFamily = Geist),
        headlineSmall = headlineSmall.copy(fontWeight = FontWeight.Bold, fontFamily = Geist),
        titleLarge = titleLarge.copy(fontWeight = FontWeight.Bold, fontFamily = Geist),
        titleMedium = titleMedium.copy(fontWeight = FontWeight.SemiBold, fontFamily = Geist),
        titleSmall = titleSmall.copy(fontWeight = FontWeight.SemiBold, fontFamily = Geist),
        bodyLarge = bodyLarge.copy(fontFamily = Geist, letterSpacing = 0.sp),
        bodyMedium = bodyMedium.copy(fontFamily = Geist, letterSpacing = 0.sp),
        bodySmall = bodySmall.copy(fontFamily = Geist, letterSpacing = 0.sp),
        labelLarge = labelLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = Geist, letterSpacing = 0.sp),
        labelMedium = labelMedium.copy(fontFamily = Geist),
        labelSmall = labelSmall.copy(fontFamily = Geist),
    )
}

/** Content width cap for wide screens. */
val ContentMaxWidth = 640.dp

/**
 * Arguments are positional, so their order must match the DCColors constructor; in Compose's
 * Color(Long) the leading byte is alpha, so the 0x99, 0x4D and 0x33 values are translucent.
 */
private val LightColors = DCColors(
    Color(0xFF1D1D1F),
    Color(0xFFF3F1EC),
    Color.White,
    Color(0xFFF2F2F7),
    Color(0x993C3C43),
    Color(0x4D3C3C43),
    Color.White.copy(alpha = 0.7f),
    Color(0xFFF6F6F8),
    Color(0xFFFCF3F0),
    Color(0x333C3C43),
    false,
)

/**
 * Same slot order as LightColors; a field added to DCColors has to be added at the same position
 * in both lists, and the final Boolean is the one slot flipped to true here.
 */
private val DarkColors = DCColors(
    Color(0xFFF5F5F7),
    Color.Black,
    Color(0xFF1C1C1E),
    Color(0xFF2C2C2E),
    Color(0x99EBEBF5),
    Color(0x4DEBEBF5),
    Color.Black.copy(alpha = 0.7f),
    Color(0xFF1C1C1E),
    Color(0xFF261D1C),
    Color(0x33EBEBF5),
    true,
)

/**
 * Static local: a change recomposes the whole subtree, which is acceptable since it only switches
 * with dark mode. Anything composed outside ObnoVioTheme gets the light palette.
 */
val LocalDC = staticCompositionLocalOf { LightColors }
/**
 * A getter rather than a stored val, so every read happens during composition and returns the
 * palette provided nearest to the caller.
 */
val colors: DCColors @Composable get() = LocalDC.current

/**
 * iOS-style switch: 51×31 pill, shadowed knob inset 2dp that widens while pressed, spring glide,
 * track blending from the off track (follows dark mode) to [onColor].
 */
@Composable
fun IOSSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onColor: Color = DC.green,
) {
    // Captured during composition because onValueChange runs later, outside composition, where
    // CompositionLocals cannot be read.
    val haptics = LocalHapticFeedback.current
    val c = colors
    // p drives both the track blend and the knob travel; with dampingRatio below 1 the spring can
    // overshoot, so the knob may briefly move past its end positions.
    val p by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 520f),
        label = "switch",
    )
    // The same source is handed to toggleable below, so pressed reflects touches on this switch
    // only.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The off track is picked from the palette's isDark flag instead of a palette color, so it
    // follows the active palette.
    val offTrack = if (c.isDark) Color(0xFF39393D) else Color(0xFFE9E9EA)
    // toggleable comes before padding, so the whole 51×31 pill is the touch target and the 2dp
    // padding only insets the knob.
    Box(
        modifier = modifier
            .size(width = 51.dp, height = 31.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .background(lerp(offTrack, onColor, p), CircleShape)
            .toggleable(
                value = checked,
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = {
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onCheckedChange(it)
                },
            )
            .padding(2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // 27dp is the 31dp height minus 2dp padding on each side; while pressed the knob widens to
        // 31dp.
        val knobW = if (pressed) 31.dp else 27.dp
        // Travel is the 47dp inner width (51 − 2·2) minus the knob width: 20dp at rest and 16dp
        // while pressed, so a checked knob keeps its right edge on the inner edge. Translation in
        // graphicsLayer moves it without a relayout.
        Box(
            modifier = Modifier
                .graphicsLayer { translationX = p * (47.dp - knobW).toPx() }
                .size(width = knobW, height = 27.dp)
                .shadow(2.5.dp, CircleShape, clip = false, ambientColor = Color.Black.copy(alpha = 0.25f), spotColor = Color.Black.copy(alpha = 0.25f))
                .background(Color.White, CircleShape),
        )
    }
}

/** Full-width pill button; spring press-scale; optional leading icon; optional brush fill; activity dots while loading. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = DC.coral,
    brush: Brush? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    contentColor: Color = Color.White,
    shape: androidx.compose.ui.graphics.Shape = CircleShape,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Same spring values as pressScale, written inline here.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 700f),
        label = "press",
    )
    // fillMaxWidth comes before scale, so the full-width pill shrinks around its center. A
    // non-null brush wins over color, and clicks are disabled while loading, so repeated taps
    // cannot fire onClick again; loading alone does not dim the button.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .scale(scale)
            .alpha(if (enabled) 1f else 0.45f)
            .then(if (brush != null) Modifier.background(brush, shape) else Modifier.background(color, shape))
            .clickable(interactionSource = interaction, indication = null, enabled = enabled && !loading, onClick = onClick)
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The dots replace the label, and since ActivityDots has a fixed 22dp height the button
        // may change height when loading toggles.
        if (loading) {
            ActivityDots(color = contentColor)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                }
                // Size is 17sp at most 1.3× scale; maxLines 2 lets a long label wrap onto a second
                // line.
                Text(text, color = contentColor, style = Type.headline.copy(fontSize = cappedSp(17f)), textAlign = TextAlign.Center, maxLines = 2)
            }
        }
    }
}

/** Rounded tag — solid [color] when [filled], otherwise a faint tint of it. */
@Composable
fun Tag(text: String, color: Color, modifier: Modifier = Modifier, filled: Boolean = true) {
    // When not filled, the background is the same color at 12% alpha.
    Box(
        modifier = modifier
            .background(if (filled) color else color.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text is white on a solid fill and takes the tag color on the faint tint; maxLines 1
        // with softWrap off keeps the tag on a single line.
        Text(
            text,
            style = Type.caption.copy(fontSize = cappedSp(12f), fontWeight = FontWeight.Black),
            color = if (filled) Color.White else color,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/** Caps text scaling at [maxScale] so a label stops growing past that font scale. */
@Composable
fun cappedSp(base: Float, maxScale: Float = 1.3f): TextUnit {
    // Compose multiplies sp by fontScale when rendering, so dividing by fontScale and multiplying
    // by the capped scale renders base × min(fontScale, maxScale). With base 17 and fontScale 2.0
    // the result is 17 × 1.3 / 2 = 11.05sp, drawn at 22.1; with fontScale 1.0 it is 17sp
    // unchanged.
    val fontScale = LocalDensity.current.fontScale
    val scale = minOf(fontScale, maxScale)
    return (base * scale / fontScale).sp
}

/** Three-dot activity indicator — the loading-button treatment. */
@Composable
fun ActivityDots(color: Color, modifier: Modifier = Modifier, dot: Dp = 7.dp) {
    val inf = rememberInfiniteTransition(label = "dots")
    // t sweeps linearly from 0 to 1 every 900ms and restarts, giving one shared clock for all
    // three dots.
    val t by inf.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "t",
    )
    // 4.4 × dot is exactly three dots (3 × dot) plus two 0.7 × dot spacers.
    Row(modifier.then(Modifier.size(width = dot * 4.4f, height = 22.dp)), verticalAlignment = Alignment.CenterVertically) {
        for (i in 0..2) {
            // Each dot lags the previous one by 0.18 of a cycle. Kotlin's % keeps the sign, so the
            // +1 and second % map negatives back into [0,1): at t = 0.1 and i = 2, 0.1 − 0.36 =
            // −0.26 becomes 0.74.
            val phase = ((t - i * 0.18f) % 1f + 1f) % 1f
            // sin(π·phase) is non-negative on [0,1], so alpha runs from 0.35 up to 1 at phase 0.5;
            // at phase 0.74 it is about 0.35 + 0.65·0.73 ≈ 0.82.
            val a = 0.35f + 0.65f * sin(Math.PI.toFloat() * phase).coerceAtLeast(0f)
            Box(
                Modifier
                    .size(dot)
                    .graphicsLayer {
                        alpha = a
                        // Scale follows alpha, from 0.87 at the 0.35 minimum to 1.0 at full
                        // opacity.
                        scaleX = 0.8f + 0.2f * a
                        scaleY = 0.8f + 0.2f * a
                    }
                    .background(color, CircleShape),
            )
            // Spacers go only between dots, two for three dots, which matches the row width.
            if (i < 2) Spacer(Modifier.width(dot * 0.7f))
        }
    }
}

/** Soft secondary button: tinted fill with the tint as text — press-scaled. */
@Composable
fun SoftButton(text: String, tint: Color, modifier: Modifier = Modifier, icon: ImageVector? = null, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // pressScale comes before background so the fill shrinks with the press. With indication off,
    // raising the fill from 10% to 16% alpha is the visible press feedback.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .pressScale(pressed)
            .background(tint.copy(alpha = if (pressed) 0.16f else 0.1f), CircleShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = tint, style = Type.subheadline.copy(fontSize = cappedSp(15f), fontWeight = FontWeight.SemiBold), textAlign = TextAlign.Center, maxLines = 2)
    }
}

/** The ObnoVio mark, drawn in Compose. */
@Composable
fun LogoMark(size: Dp = 44.dp, modifier: Modifier = Modifier) {
    // Drawn in a 1024-unit design space scaled to size; the shadow's corner radius of 0.225 × size
    // matches the background's 230/1024 ≈ 0.2246, and clip = false leaves the drawing unclipped by
    // that shape.
    androidx.compose.foundation.Canvas(
        modifier = modifier
            .size(size)
            .shadow(size * 0.12f, RoundedCornerShape(size * 0.225f), clip = false, spotColor = DC.coral.copy(alpha = 0.25f)),
    ) {
        kotlin.run {
            // size(size) makes the canvas square, so width alone gives the units-to-pixels factor.
            val s = this@Canvas.size.width / 1024f
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(DC.coralLight, DC.coral, DC.coralDeep)),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(230 * s),
            )
            // White band behind the car
            val bandX = 212f; val bandW = 600f; val bandY = 412f; val bandH = 372f; val r = 84f
            // The band covers x 212–812 and y 412–784 in design units.
            drawRoundRect(Color.White.copy(alpha = 0.94f), Offset(bandX * s, bandY * s), androidx.compose.ui.geometry.Size(bandW * s, bandH * s), androidx.compose.ui.geometry.CornerRadius(r * s))
            // Car silhouette
            val carBody = Path().apply {
                // Three closed subpaths: two small rounded quads and the larger body outline, all
                // filled with DC.coral.
                moveTo(505.7f * s, 450.5f * s); lineTo(525.4f * s, 446.7f * s); quadraticBezierTo(535.2f * s, 444.8f * s, 537.1f * s, 454.6f * s)
                lineTo(539f * s, 464.4f * s); quadraticBezierTo(540.9f * s, 474.2f * s, 531.1f * s, 476.1f * s); lineTo(511.5f * s, 479.9f * s)
                quadraticBezierTo(501.6f * s, 481.8f * s, 499.7f * s, 472f * s); lineTo(497.8f * s, 462.2f * s); quadraticBezierTo(495.9f * s, 452.4f * s, 505.7f * s, 450.5f * s); close()
                moveTo(555.7f * s, 707.7f * s); lineTo(575.4f * s, 703.9f * s); quadraticBezierTo(585.2f * s, 701.9f * s, 587.1f * s, 711.8f * s)
                lineTo(589f * s, 721.6f * s); quadraticBezierTo(590.9f * s, 731.4f * s, 581.1f * s, 733.3f * s); lineTo(561.5f * s, 737.1f * s)
                quadraticBezierTo(551.6f * s, 739f * s, 549.7f * s, 729.2f * s); lineTo(547.8f * s, 719.4f * s); quadraticBezierTo(545.9f * s, 709.6f * s, 555.7f * s, 707.7f * s); close()
                moveTo(314f * s, 512.2f * s); lineTo(614.4f * s, 453.8f * s); quadraticBezierTo(721.9f * s, 441.1f * s, 743.7f * s, 553f * s)
                quadraticBezierTo(765.4f * s, 664.9f * s, 660.9f * s, 693.3f * s); lineTo(360.5f * s, 751.7f * s); quadraticBezierTo(303.6f * s, 762.8f * s, 292.5f * s, 705.9f * s)
                lineTo(268.1f * s, 580.2f * s); quadraticBezierTo(257.1f * s, 523.3f * s, 314f * s, 512.2f * s); close()
            }
            val carGlass = Path().apply {
                // Two closed subpaths that are painted in white over the body.
                moveTo(553.7f * s, 498.2f * s); quadraticBezierTo(610.2f * s, 578.9f * s, 588.1f * s, 674.9f * s); lineTo(533.2f * s, 665.2f * s)
                quadraticBezierTo(537.5f * s, 593f * s, 506.5f * s, 527.8f * s); close()
                moveTo(355.7f * s, 559.1f * s); quadraticBezierTo(353f * s, 628.9f * s, 381.7f * s, 692.6f * s); lineTo(412.4f * s, 672.4f * s)
                quadraticBezierTo(392.2f * s, 621.3f * s, 391.8f * s, 566.4f * s); close()
            }
            // Order matters: the body goes first so the glass paths are painted over it.
            drawPath(carBody, DC.coral)
            drawPath(carGlass, Color.White)
            // Tilted white strip with coral stripes
            rotate(degrees = -11f, pivot = Offset(240f * s, 376f * s)) {
                // Coordinates here are before rotation. The strip spans y 260–376, and the pivot
                // (240, 376) lies on its bottom edge near the left end, so the −11° turns the
                // strip counterclockwise about that point.
                drawRoundRect(Color.White, Offset(bandX * s, 260f * s), androidx.compose.ui.geometry.Size(bandW * s, 116f * s), androidx.compose.ui.geometry.CornerRadius(40f * s))
                // Three stripes start 160 units apart. Each is a parallelogram 80 wide and the
                // full 116 strip height, with its bottom shifted 46 left; the last one reaches x
                // 730, inside the strip's 812 edge.
                for (x in listOf(330f, 490f, 650f)) {
                    val w = 80f; val h = 116f; val slant = 46f
                    val stripe = Path().apply {
                        moveTo(x * s, 260f * s); lineTo((x + w) * s, 260f * s); lineTo((x + w - slant) * s, (260 + h) * s); lineTo((x - slant) * s, (260 + h) * s); close()
                    }
                    drawPath(stripe, DC.coral)
                }
            }
        }
    }
}

/** Standard card surface */
@Composable
fun Modifier.card(padding: Dp = 18.dp): Modifier {
    // This is a @Composable extension rather than composed because it reads colors. Shadow before
    // background draws the shadow outside the fill, border after background draws over the fill,
    // and padding last insets content inside the border.
    val shape = RoundedCornerShape(22.dp)
    return this
        .shadow(8.dp, shape, spotColor = DC.sky.copy(alpha = 0.15f), ambientColor = DC.sky.copy(alpha = 0.15f))
        .background(colors.card, shape)
        .border(1.dp, DC.sky.copy(alpha = 0.12f), shape)
        .padding(padding)
}

/** Translucent dark glass surface: shadow, black fill at [tint] alpha and a faint white border. */
fun Modifier.glass(shape: androidx.compose.ui.graphics.Shape, tint: Float = 0.38f): Modifier =
    this
        .shadow(3.dp, shape, spotColor = Color.Black.copy(alpha = 0.3f), ambientColor = Color.Black.copy(alpha = 0.3f))
        .background(Color.Black.copy(alpha = tint), shape)
        .border(1.dp, Color.White.copy(alpha = 0.12f), shape)

/** Spring press-scale click with optional long-press, no ripple */
fun Modifier.bouncyClick(onLongClick: (() -> Unit)? = null, onClick: () -> Unit): Modifier = composed {
    // composed gives each modified element its own remembered source, shared by pressScale and
    // combinedClickable so the scale follows this element's presses; a null onLongClick leaves
    // long presses unhandled.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    this
        .pressScale(pressed)
        .combinedClickable(interactionSource = interaction, indication = null, onLongClick = onLongClick, onClick = onClick)
}

/**
 * Rotates content 180° when open and springs back to 0° when closed; composed keeps the animation
 * state per element.
 */
fun Modifier.flipped(open: Boolean): Modifier = composed {
    val turn by animateFloatAsState(if (open) 180f else 0f, spring(dampingRatio = 0.8f, stiffness = 400f), label = "chevron")
    this.graphicsLayer { rotationZ = turn }
}

/** Spring press-scale to 0.96 while [pressed] */
fun Modifier.pressScale(pressed: Boolean): Modifier = composed {
    // Scaling in graphicsLayer changes only drawing, not layout size, so neighbouring content does
    // not move while pressed.
    val s by animateFloatAsState(if (pressed) 0.96f else 1f, spring(dampingRatio = 0.6f, stiffness = 700f), label = "press")
    graphicsLayer { scaleX = s; scaleY = s }
}

/**
 * Both schemes share primary and secondary; only background and surface come from the palettes,
 * and every other Material color role keeps the library default for that mode.
 */
@Composable
fun ObnoVioTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val scheme: ColorScheme = if (dark) darkColorScheme(
        primary = DC.sky,
        secondary = DC.coral,
        background = DarkColors.background,
        surface = DarkColors.card,
    ) else lightColorScheme(
        primary = DC.sky,
        secondary = DC.coral,
        background = LightColors.background,
        surface = LightColors.card,
    )
    // The provider wraps MaterialTheme so content sees both LocalDC and the Material theme; a
    // dark-mode switch changes the provided palette and recomposes everything below.
    CompositionLocalProvider(LocalDC provides (if (dark) DarkColors else LightColors)) {
        MaterialTheme(
            colorScheme = scheme,
            typography = GeistTypography,
            content = content,
        )
    }
}
