/*
 * Builds a set of retro desktop widgets with Jetpack Compose: a window with a title bar, push
 * buttons, group boxes, checkboxes, a segmented progress bar, a read-only field, a taskbar with
 * task buttons, a start menu and a desktop backdrop. Every widget is stateless. It draws from its
 * parameters and reports clicks through callbacks, so the caller owns checked, active, progress
 * and animation state and must recompose with new values. XpWindow, XpGroup, XpTaskbar and Desktop
 * take slot lambdas for their contents. XpTaskButton needs a RowScope receiver, so it belongs
 * inside XpTaskbar's content slot.
 */
package org.dalrovio.nebulapdf.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═══ THE SCREEN ═══════════════════════════════════════════════════════════════════════════
/** Luna-style window: a blue title bar with caption buttons above a body column. */
@Composable
fun XpWindow(
    title: String,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the top corners are rounded, so the bottom edge stays square. The same shape feeds both
    // shadow and clip.
    val frameShape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
    // The shadow comes before the clip so it is drawn outside the clipped area. The 3dp padding on
    // the sides and bottom, with none on top, lets the frame colour show as a border while the
    // title bar touches the top edge.
    Column(
        modifier = modifier
            .shadow(10.dp, frameShape)
            .clip(frameShape)
            .background(Xp.frame)
            .padding(start = 3.dp, end = 3.dp, bottom = 3.dp),
    ) {
        // Glossy blue caption - minimize/maximize are drawn but not clickable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .background(
                    Brush.verticalGradient(listOf(Xp.titleTop, Xp.titleMid, Xp.titleBottom, Xp.titleBottom)),
                )
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no icon, the title starts right at the 6dp padding and no spacer is added.
            if (icon != null) {
                Box(Modifier.size(18.dp)) { icon() }
                Spacer(Modifier.width(6.dp))
            }
            // weight(1f) takes all the width the caption buttons leave free. This pushes the
            // buttons to the right edge and cuts a long title to one line instead of squeezing the
            // buttons.
            Text(
                title,
                style = TextStyle(
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    shadow = Shadow(Color(0xFF0A1E6E), Offset(1f, 1f), 1f),
                ),
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Passing null skips the clickable modifier in CaptionButton, so these two buttons
            // never react to taps.
            CaptionButton(CaptionKind.Minimize, null)
            Spacer(Modifier.width(2.dp))
            CaptionButton(CaptionKind.Maximize, null)
            Spacer(Modifier.width(2.dp))
            // If onClose is null, the close button is also drawn without a click handler.
            CaptionButton(CaptionKind.Close, onClose)
        }
        // The body column fills the width inside the frame padding, and its height comes from the
        // content.
        Column(
            modifier = Modifier.fillMaxWidth().background(Xp.field).padding(10.dp),
            content = content,
        )
    }
}

@Composable
private fun CaptionButton(kind: CaptionKind, onClick: (() -> Unit)?) {
    // The close button gets a red gradient and the other kinds get a blue one; kind picks only the
    // colour and the glyph.
    val caption = if (kind == CaptionKind.Close) {
        Brush.verticalGradient(listOf(Color(0xFFE8826B), Color(0xFFD5482A), Color(0xFFC13A1C)))
    } else {
        Brush.verticalGradient(listOf(Color(0xFF6A9CF5), Color(0xFF2E6BE6), Color(0xFF1D56D2)))
    }
    // A null onClick adds Modifier, which adds nothing, so the box then has no click handling or
    // ripple.
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(caption)
            .border(1.dp, Color.White, RoundedCornerShape(3.dp))
            .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph canvas is a 10dp square, so w is used for both width and height.
        Canvas(Modifier.size(10.dp)) {
            val w = size.width
            val stroke = 2.2.dp.toPx()
            when (kind) {
                // A short bar along the bottom, 1px in from the bottom edge, running from x = 1 to
                // 60% of the width.
                CaptionKind.Minimize -> drawLine(Color.White, Offset(1f, w - 1f), Offset(w * 0.6f, w - 1f), stroke)
                CaptionKind.Maximize -> {
                    // A thin outline square at 70% of the stroke width, plus a solid top band 1.2
                    // strokes tall, draws a window outline with a heavy title strip.
                    drawRect(Color.White, Offset.Zero, Size(w, w), style = Stroke(width = stroke * 0.7f))
                    drawRect(Color.White, Offset.Zero, Size(w, stroke * 1.2f))
                }
                CaptionKind.Close -> {
                    // Two diagonals with round caps form the X. For example, with w = 10px the
                    // lines run (0,0)→(10,10) and (10,0)→(0,10).
                    drawLine(Color.White, Offset(0f, 0f), Offset(w, w), stroke, StrokeCap.Round)
                    drawLine(Color.White, Offset(w, 0f), Offset(0f, w), stroke, StrokeCap.Round)
                }
            }
        }
    }
}

private enum class CaptionKind { Minimize, Maximize, Close }

/** Beveled push button; pressed and disabled states change the fill. */
@Composable
fun XpButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false, // draws the blue focus ring
    onClick: () -> Unit,
) {
    // The same interaction source is passed to clickable below, so pressed follows real touches on
    // this box. Remembering it keeps one source across recompositions.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val shape = RoundedCornerShape(3.dp)
    // The order of the checks matters: a disabled button shows the flat fill even when pressed,
    // and only an enabled, pressed button shows the inverted gradient.
    val fill = when {
        !enabled -> Brush.verticalGradient(listOf(Color(0xFFF5F4EA), Color(0xFFF5F4EA)))
        pressed -> Brush.verticalGradient(listOf(Color(0xFFE3E1D5), Color(0xFFF0EFE8)))
        else -> Brush.verticalGradient(listOf(Color.White, Color(0xFFF4F3EE), Color(0xFFE6E3D6)))
    }
    // The order of the modifiers decides the drawing: clip before background keeps the fill inside
    // the rounded corners, and the border is drawn on top of the fill.
    Box(
        modifier
            .heightIn(min = 36.dp) // touch baseline
            .clip(shape)
            .background(fill)
            .border(1.dp, if (enabled) Xp.buttonBorder else Color(0xFFC9C7BA), shape)
            .then(
                if (primary && enabled) {
                    // The default ring is a 2dp border on the same shape, drawn over the 1dp
                    // border. The 1dp padding that follows pushes the content inward so the ring
                    // is not covered.
                    Modifier
                        .border(2.dp, Color(0xFF9DB9EB), shape)
                        .padding(1.dp)
                } else {
                    // A button that is not default, or is disabled, gets no ring.
                    Modifier
                },
            )
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // indication = null on the clickable means no ripple, so the fill change above is the only
        // press feedback. The final padding sits inside the clickable, so the whole padded area
        // takes taps.
        Text(label, style = Xp.body.copy(color = if (enabled) Xp.text else Color(0xFFA19F92)))
    }
}

/** Bordered group box with its title laid over the top edge. */
@Composable
fun XpGroup(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The 8dp top padding leaves room for the title, which is shifted up 8dp and sits over the
    // border line instead of being cut off.
    Box(modifier.padding(top = 8.dp)) {
        // The 14dp top padding keeps the first child below the title that overlaps the border.
        // spacedBy puts 8dp between children only, not before the first one.
        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, Color(0xFFD0D0BF), RoundedCornerShape(4.dp))
                .padding(start = 10.dp, end = 10.dp, top = 14.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
        // The title is declared after the column in the Box, so it is drawn on top. Its background
        // paints over the border behind it, which makes the line look broken around the text.
        Text(
            title,
            style = Xp.small.copy(color = Color(0xFF0046D5)),
            modifier = Modifier
                .offset(x = 8.dp, y = (-8).dp)
                .background(Xp.field)
                .padding(horizontal = 4.dp),
        )
    }
}

/**
 * The checkbox is controlled by its caller: a tap calls onChange with the opposite of checked, and
 * the box only changes once the caller passes the new value back.
 */
@Composable
fun XpCheckbox(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    // The clickable covers the whole row, so tapping the label also toggles the box.
    Row(
        Modifier.clickable { onChange(!checked) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(16.dp).background(Brush.linearGradient(listOf(Color(0xFFDCDCD7), Color.White))).border(1.dp, Color(0xFF1C5180)),
            contentAlignment = Alignment.Center,
        ) {
            // The checkmark is drawn only when checked, and the box keeps its size either way.
            if (checked) Canvas(Modifier.size(10.dp)) {
                val w = size.width
                val s = 2.2.dp.toPx()
                // Two strokes make the tick. For example, with w = 10px the path runs (0,5) down
                // to (3.8,8.8) and then up to (10,1).
                drawLine(Color(0xFF21A121), Offset(0f, w * 0.5f), Offset(w * 0.38f, w * 0.88f), s)
                drawLine(Color(0xFF21A121), Offset(w * 0.38f, w * 0.88f), Offset(w, w * 0.1f), s)
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(label, style = Xp.body)
    }
}

/**
 * Segmented progress bar of 8dp ticks with 2dp gaps. With a null progress, a three-cell
 * chunk marches left to right, driven by the caller's frame counter.
 */
@Composable
fun XpProgress(progress: Float?, modifier: Modifier = Modifier, frame: Long = 0) {
    // The 2dp padding shrinks the drawing area, so size below is the inner area inside the border.
    Canvas(
        modifier
            .fillMaxWidth()
            .height(18.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFF686868), RoundedCornerShape(3.dp))
            .padding(2.dp),
    ) {
        val gap = 2.dp.toPx()
        val tick = 8.dp.toPx()
        val period = tick + gap
        // The tick count adds one gap before dividing because the last tick has no trailing gap.
        // For example, at density 1 with an inner width of 98px, the period is 10 and (98+2)/10
        // gives 10 cells.
        val cells = ((size.width + gap) / period).toInt()
        val brush = Brush.verticalGradient(
            listOf(Color(0xFFB4F2A9), Color(0xFF3FD23F), Color(0xFF2BB52B), Color(0xFF8CE689)),
        )
        // For a known progress, the value is clamped to 0..1 and the cell count is truncated. For
        // example, 10 cells at 0.45 gives 4.5, so 4 cells are lit.
        val range = if (progress != null) {
            0 to (cells * progress.coerceIn(0f, 1f)).toInt()
        } else {
            // Without progress, lead cycles over cells + 3 values, so the three-cell chunk can
            // slide fully off the right end before it restarts. For example, with 10 cells, frame
            // 2 lights cells 0 and 1, and frame 12 lights only cell 9.
            val lead = (frame % (cells + 3)).toInt()
            (lead - 3) to lead // three-cell chunk sweeping across and off
        }
        // Clamping to 0..cells cuts off the parts of the chunk that fall outside the bar. Because
        // the loop is until, an empty or reversed range draws nothing. This covers frame 0, a
        // negative frame, or zero cells.
        for (i in range.first.coerceAtLeast(0) until range.second.coerceAtMost(cells)) {
            drawRoundRect(
                brush,
                topLeft = Offset(i * period, 0f),
                size = Size(tick, size.height),
                cornerRadius = CornerRadius(1f),
            )
        }
    }
}

/**
 * The field is display-only: it shows text in a bordered box with no input handling, and cuts it
 * to two lines.
 */
@Composable
fun XpField(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier.background(Xp.field).border(1.dp, Xp.fieldBorder).padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) { Text(text, style = Xp.body, maxLines = 2) }
}

// ═══ THE TASKBAR (and its pop-up menu) ═══════════════════════════════════════════════════
/** Taskbar: start button, task row, clock. */
@Composable
fun XpTaskbar(
    startLabel: String,
    onClick: () -> Unit,
    clock: String,
    icon: @Composable () -> Unit,
    content: @Composable RowScope.() -> Unit = {},
) {
    // The taskbar fills the width at a fixed 44dp. From left to right it holds the start button, a
    // task row that takes the leftover width, and the clock.
    Row(
        Modifier.fillMaxWidth().height(44.dp).background(Xp.taskbar),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip rounds only the right end of the start button. The clickable comes after the
        // clip, so only the clipped area takes taps.
        Row(
            Modifier
                .height(44.dp)
                .clip(RoundedCornerShape(topEnd = 14.dp, bottomEnd = 14.dp))
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF6DC35F), Color(0xFF3C9E35), Color(0xFF2F8A2A), Color(0xFF3FA03A))),
                )
                .clickable(onClick = onClick)
                .padding(start = 10.dp, end = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(24.dp)) { icon() }
            Spacer(Modifier.width(6.dp))
            Text(
                startLabel,
                style = TextStyle(
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontStyle = FontStyle.Italic,
                    shadow = Shadow(Color(0xFF1A4A12), Offset(1.5f, 1.5f), 2f),
                ),
            )
        }
        // The caller hands down the task buttons; the taskbar only lays them out.
        Row(
            modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.Top,
        ) { content() }
        // The clock box sizes itself to the text plus 14dp on each side. Because the task row is
        // weighted, the clock always keeps its place at the right end.
        Box(
            Modifier.height(44.dp)
                .background(Brush.verticalGradient(listOf(Color(0xFF0C9AE8), Color(0xFF13A3F0), Color(0xFF0B7BD8))))
                .border(BorderStroke(1.dp, Color(0xFF0A5CB5)))
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) { Text(clock, style = TextStyle(color = Color.White, fontSize = 13.sp)) }
    }
}

/**
 * One task button inside XpTaskbar's task row. weight(1f, fill = false) lets it
 * shrink when many windows are open.
 */
@Composable
fun RowScope.XpTaskButton(label: String, active: Boolean, onClick: () -> Unit) {
    // weight(1f, fill = false) gives each button at most an equal share of the row but lets it be
    // narrower, so short labels stay short. When many buttons share the row, each is capped at its
    // share and maxLines = 1 cuts the label.
    Box(
        Modifier.weight(1f, fill = false).padding(horizontal = 2.dp).height(32.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(if (active) Color(0xFF1E52B7) else Color(0xFF3C81F3))
            .border(1.dp, Color(0xFF1A4BAE), RoundedCornerShape(3.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) { Text(label, style = TextStyle(color = Color.White, fontSize = 12.sp), maxLines = 1) }
}

/**
 * The menu has a fixed width of 260dp. Items appear in list order, and each Pair supplies a label
 * and its click action.
 */
@Composable
fun XpStartMenu(title: String, icon: @Composable () -> Unit, items: List<Pair<String, () -> Unit>>, footer: String, modifier: Modifier = Modifier) {
    // Only the top corners are rounded. The shadow is placed before the clip so it is not clipped
    // away.
    val menuShape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
    Column(
        modifier
            .width(260.dp)
            .shadow(12.dp, menuShape)
            .clip(menuShape)
            .background(Color(0xFF1C5BD6)),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF1F67E3), Color(0xFF3E8AF0), Color(0xFF1A57C9))),
                )
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header icon is clipped to the same 4dp rounded shape that carries its white
            // border, so it cannot draw outside the frame.
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(4.dp)).border(2.dp, Color.White, RoundedCornerShape(4.dp)),
            ) { icon() }
            Spacer(Modifier.width(10.dp))
            Text(
                title,
                style = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, shadow = Shadow(Color(0xFF0A1E6E), Offset(1f, 1f), 1f)),
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(vertical = 6.dp),
        ) {
            // Each item fills the width and is clickable before its padding, so the whole row
            // takes taps. An empty list leaves only the 12dp white strip of vertical padding.
            items.forEach { (label, onClick) ->
                Text(
                    label,
                    style = Xp.body,
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }
        // The footer text is white on the blue gradient.
        Box(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFF4282F0), Color(0xFF1C5BD6))))
                .padding(10.dp),
        ) { Text(footer, style = TextStyle(color = Color.White, fontSize = 11.sp)) }
    }
}

// ═══ DESKTOP ═════════════════════════════════════════════════════════════════════════════
@Composable
fun Desktop(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The desktop takes its size only from the caller's modifier and stacks its children from the
    // top-left corner, with later children drawn on top.
    Box(modifier.background(Xp.desktop), contentAlignment = Alignment.TopStart, content = content)
}

// ═══ PALETTE ═════════════════════════════════════════════════════════════════════════════
/** The Luna colours and text styles that every widget and screen draws with. */
object Xp {
    val text = Color.Black
    val link = Color(0xFF0033CC)
    val field = Color.White
    val fieldBorder = Color(0xFF7F9DB9)
    val frame = Color(0xFF0054E3)
    val titleTop = Color(0xFF3D95FF)
    val titleMid = Color(0xFF0A64E6)
    val titleBottom = Color(0xFF0050D8)
    val buttonBorder = Color(0xFF003C74)
    val taskbar = Color(0xFF245EDC)
    val desktop = Color(0xFF3A6EA5)
    val body = TextStyle(color = text, fontSize = 14.sp)
    val small = TextStyle(color = text, fontSize = 12.sp)
}
