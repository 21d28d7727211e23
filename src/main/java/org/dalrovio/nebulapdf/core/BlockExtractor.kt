/*
 * Extracts the text of one PDF page as styled lines and then groups those lines into paragraph
 * blocks. extract resets all state, limits the stripper to a single page and runs writeText. The
 * stripper's callbacks feed processTextPosition, which records each glyph's fill color and
 * invisibility, and writeString, which buffers words of horizontal glyphs. writeLineSeparator and
 * writePageEnd then turn the buffered words into TextLines. Afterwards group joins wrapped lines
 * into blocks, so the instance holds mutable state and one extract call must finish before the
 * next begins.
 */
package org.dalrovio.nebulapdf.core

import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingColor
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingColorN
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor
import com.tom_roush.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor
import com.tom_roush.pdfbox.pdmodel.graphics.state.RenderingMode
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.StringWriter
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Collects per-character positions and fill colors from PDFBox's text layout, then groups
 * the characters into styled lines and the lines into blocks.
 */
class BlockExtractor : PDFTextStripper() {

    /**
     * Lookups in flushLine, emit and styleOf use the glyph objects first seen in
     * processTextPosition, so this map compares keys by identity rather than by equals.
     */
    private val extras = IdentityHashMap<TextPosition, Extra>()
    /**
     * Words buffered for the current visual line; flushLine empties it.
     */
    private val words = mutableListOf<List<TextPosition>>()
    private val lines = mutableListOf<TextLine>()
    /**
     * rotated counts glyphs with a non-zero direction and total counts every glyph; both are
     * returned in PageText.
     */
    private var rotated = 0
    private var total = 0

    init {
        sortByPosition = true
        setSuppressDuplicateOverlappingText(true)
        // Register the non-stroking color operators so the fill color is tracked per glyph.
        addOperator(SetNonStrokingColorSpace())
        addOperator(SetNonStrokingColor())
        addOperator(SetNonStrokingColorN())
        addOperator(SetNonStrokingDeviceRGBColor())
        addOperator(SetNonStrokingDeviceGrayColor())
        addOperator(SetNonStrokingDeviceCMYKColor())
    }

    fun extract(doc: PDDocument, pageIndex: Int): PageText {
        // Every field is reset here because the same instance can be reused for another page.
        extras.clear(); words.clear(); lines.clear(); rotated = 0; total = 0
        // pageIndex is zero-based while the stripper's page range is one-based, so index 0 selects
        // page 1.
        setStartPage(pageIndex + 1); setEndPage(pageIndex + 1)
        writeText(doc, StringWriter())     // drives the character/word/line callbacks
        // This final flush catches words left after the last separator; flushLine returns at once
        // when the buffer is empty, so a second flush does nothing.
        flushLine()
        val blocks = group(lines.toList())
        // Clearing the map after grouping drops the references to this page's glyphs.
        extras.clear()
        return PageText(blocks, rotated, total)
    }

    // ---- per-glyph capture ----

    override fun processTextPosition(text: TextPosition) {
        // Counts every glyph, including rotated ones that writeString later filters out.
        total++
        if (text.dir != 0f) rotated++         // any non-horizontal writing direction
        val state = graphicsState
        extras[text] = Extra(
            color = colorOf(state.nonStrokingColor),
            invisible = state.textState.renderingMode == RenderingMode.NEITHER,
        )
        // The super call must still run so the stripper places the glyph into its words and lines.
        super.processTextPosition(text)
    }

    /** 24-bit RGB at draw time. Any failure keeps the text black rather than dropping it. */
    private fun colorOf(c: PDColor?): Int {
        // A missing color yields 0, which is black.
        if (c == null) return 0
        try {
            // The mask keeps only the low 24 RGB bits.
            return c.toRGB() and 0xFFFFFF
        } catch (_: Exception) { /* fall through to manual conversion */ }
        // If the components cannot be read either, the text stays black.
        val comps = try { c.components } catch (_: Exception) { return 0 }
        return when (comps.size) {
            1 -> {
                // Gray example: 0.5 gives (0.5*255).toInt() = 127, so the result is 0x7F7F7F.
                val v = (comps[0].coerceIn(0f, 1f) * 255).toInt()
                v shl 16 or (v shl 8) or v
            }
            3 -> ((comps[0].coerceIn(0f, 1f) * 255).toInt() shl 16) or
                ((comps[1].coerceIn(0f, 1f) * 255).toInt() shl 8) or
                (comps[2].coerceIn(0f, 1f) * 255).toInt()
            // Example: C=0, M=1, Y=1, K=0 gives k=1, r=255, g=0, b=0, which is 0xFF0000; k itself
            // is not clamped, only each product is.
            4 -> { // CMYK
                val k = 1f - comps[3]
                val r = (((1 - comps[0]) * k).coerceIn(0f, 1f) * 255).toInt()
                val g = (((1 - comps[1]) * k).coerceIn(0f, 1f) * 255).toInt()
                val b = (((1 - comps[2]) * k).coerceIn(0f, 1f) * 255).toInt()
                r shl 16 or (g shl 8) or b
            }
            else -> 0
        }
    }

    // ---- word -> line assembly ----

    override fun writeString(text: String, textPositions: List<TextPosition>) {
        // Keep only horizontal glyphs; a word without any visible character is skipped.
        val clean = textPositions.filter { it.dir == 0f }
        if (clean.any { !it.unicode.isBlank() }) words.add(clean)
    }

    /**
     * Each line separator from the stripper closes the current visual line.
     */
    override fun writeLineSeparator() { flushLine() }

    override fun writePageEnd() { flushLine(); super.writePageEnd() }

    /** Assemble a visual line from [words] (with a null between words), splitting it into
     *  separate [TextLine]s at column gaps, backward jumps, vertical jumps, and at font-size or
     *  color changes that come with a wider than normal gap. */
    private fun flushLine() {
        if (words.isEmpty()) return
        // A null is placed after each word and the trailing one is dropped, so nulls mark word
        // boundaries and emit turns them into spaces.
        val flat = words.flatMap { w -> w + null }.dropLast(1)
        words.clear()
        // Boundary nulls and blank glyphs are left out, so the gap statistics only measure visible
        // glyphs.
        val glyphs = flat.filterNotNull().filter { !it.unicode.isBlank() }
        if (glyphs.isEmpty()) return

        // Gaps between adjacent glyphs that are wider than 0.15em, sorted; their median is
        // the typical wide gap on this line.
        val interGlyphGaps = glyphs.zipWithNext { a, b ->
            b.xDirAdj - (a.xDirAdj + a.widthDirAdj)
        }
        // Gap i belongs to glyphs[i], the left glyph, so its size sets the threshold; with a 10pt
        // glyph, only gaps over 1.5 count.
        val columnGaps = interGlyphGaps.filterIndexed { i, g -> g > size(glyphs[i]) * 0.15f }.sorted()

        // current keeps nulls and blanks so that emit can place spaces correctly.
        var current = mutableListOf<TextPosition?>()
        var prev: TextPosition? = null
        for (g in flat) {
            // Nulls and blanks do not update prev, so the next gap is measured across the space
            // from the last visible glyph.
            if (g == null || g.unicode.isBlank()) { current.add(g); continue }
            if (prev != null) {
                val gap = g.xDirAdj - (prev.xDirAdj + prev.widthDirAdj)
                // Example: charSize 10 and columnGaps [2,3,4,5,6] give a median of 4 and a
                // threshold of max(9, 10) = 10; with fewer than three wide gaps the fallback is
                // max(9, 7.5) = 9.
                val charSize = max(size(prev), 4f)
                // A gap well above both 0.9em and 2.5x the line's typical wide gap.
                val columnGap = gap > maxOf(charSize * 0.9f, (if (columnGaps.size >= 3) columnGaps[columnGaps.size / 2] else charSize * 0.3f) * 2.5f)
                // A baseline shift of more than 0.9em means the glyph sits on another visual line.
                val yBreak = abs(g.yDirAdj - prev.yDirAdj) > charSize * 0.9f
                // Font size differs by more than 25% in either direction.
                val fontJump = size(g) / charSize > 1.25f || charSize / max(size(g), 1f) > 1.25f
                // A glyph without an entry has a null color, so two such glyphs count as the same
                // color.
                val sameColor = extras[prev]?.color == extras[g]?.color
                // Size or color change, but only together with a gap wider than half an em.
                val emphasisBreak = gap > charSize * 0.5f && (fontJump || !sameColor)
                // A segment holding only a list marker or a single letter stays with what follows.
                val markerHold = MARKER.matches(current.filterNotNull().joinToString("") { it.unicode }.trim())
                // A jump left by more than two ems means the text restarted further left on the
                // same stripper line.
                val backwardsLeap = gap < -charSize * 2
                // A marker hold blocks only column and emphasis breaks; a backward leap or a
                // vertical jump still splits the segment.
                if ((columnGap && !markerHold) || backwardsLeap || yBreak || (emphasisBreak && !markerHold)) {
                    emit(current); current = mutableListOf()
                }
            }
            current.add(g); prev = g
        }
        emit(current)
    }

    private fun emit(segment: List<TextPosition?>) {
        // A segment made only of nulls or blanks produces no line.
        val glyphs = segment.filterNotNull().filter { !it.unicode.isBlank() }
        if (glyphs.isEmpty()) return
        val sb = StringBuilder(); var last: TextPosition? = null; var gapped = false
        for (g in segment) {
            if (g == null || g.unicode.isBlank()) { gapped = true; continue }
            val prev = last
            if (prev != null) {
                val gap = g.xDirAdj - (prev.xDirAdj + prev.widthDirAdj)
                // A space is added at a word boundary or a blank, or when the gap exceeds half the
                // previous glyph's size, even inside one word.
                if (gapped || gap > size(prev) * 0.50f) sb.append(' ')
            }
            sb.append(g.unicode); last = g; gapped = false
        }
        // Runs of whitespace, including any inside a glyph's unicode, collapse to a single space.
        val text = sb.toString().replace(Regex("\\s+"), " ").trim()
        if (text.isEmpty()) return
        // Size and baseline are upper medians: sizes [9,10,10,12] take index 2, which is 10.
        val sizes = glyphs.map { size(it) }.sorted()
        val ys = glyphs.map { it.yDirAdj }.sorted()
        lines.add(TextLine(
            text = text,
            x0 = glyphs.minOf { it.xDirAdj },
            x1 = glyphs.maxOf { it.xDirAdj + it.widthDirAdj },
            baseline = ys[ys.size / 2],
            fontSize = sizes[sizes.size / 2],
            style = styleOf(glyphs.first()),
            invisible = glyphs.count { extras[it]?.invisible == true } * 2 > glyphs.size,
        ))
    }

    /**
     * When fontSizeInPt is below 1, the size is 1.4 times the glyph height with a floor of 4; a
     * height of 5 gives 7.
     */
    private fun size(p: TextPosition): Float =
        if (p.fontSizeInPt >= 1f) p.fontSizeInPt else (p.heightDir * 1.4f).coerceAtLeast(4f)

    private fun styleOf(p: TextPosition): TextStyle {
        val font = p.font
        val name = (font?.name ?: "").lowercase()
        val desc = try { font?.fontDescriptor } catch (_: Exception) { null }
        // Mono is decided first, and serif is always false for a mono font.
        val mono = MONO.containsMatchIn(name) || desc?.isFixedPitch == true
        val serif = !mono && (
            SERIF.containsMatchIn(name) || (desc?.isSerif == true && !SANS.containsMatchIn(name))
        )
        val bold = BOLD.containsMatchIn(name) || desc?.isForceBold == true ||
            (desc?.fontWeight ?: 0f) >= 600
        val italic = ITALIC.containsMatchIn(name) || desc?.isItalic == true
        // The whole line takes its style and color from its first visible glyph.
        val color = extras[p]?.color ?: 0
        return TextStyle(bold, italic, mono, serif, color)
    }

    // ---- transient state ----
    private class Extra(val color: Int, val invisible: Boolean)

    companion object {
        // Matched against lowercased font names; "-bd" and "-it" cover abbreviated style suffixes.
        private val MONO = Regex("courier|mono|consol|code|menlo|inconsolata|typewriter|cmtt|lucidaconsole|fixed")
        private val SERIF = Regex("times|serif|roman|georgia|garamond|minion|cambria|palatino|book|charter|cmr|utopia|baskerville|caslon")
        private val SANS = Regex("sans|arial|helvetica|verdana|calibri|segoe")
        private val BOLD = Regex("bold|black|heavy|semibold|demi|\\bbd\\b|-bd")
        private val ITALIC = Regex("italic|oblique|\\bit\\b|-it")
        // A whole segment that is only a bullet, a number or a single letter (optionally with
        // list punctuation).
        private val MARKER = Regex("[•▪●◦‣∙·\\-–—*➢►✓✔o]|\\(?\\d{1,3}[.)]?|\\(?[a-zA-Z][.)]")
        // A line starting with a bullet or list numbering followed by whitespace.
        private val BULLET = Regex("^([•▪●◦‣∙·\\-–—*]|\\(?\\d{1,3}[.)]|\\(?[a-zA-Z][.)])\\s")

        /**
         * Join lines that belong to the same wrapped paragraph into one [TextBlock].
         */
        fun group(input: List<TextLine>): List<TextBlock> {
            // Sorting by baseline and then x0 processes lines top to bottom and left to right, so
            // each new line can only attach below an earlier one.
            val sorted = input.sortedWith(compareBy({ it.baseline }, { it.x0 }))
            val blocks = mutableListOf<TextBlock>()
            // Every block goes into both lists; open holds only the candidates that may still take
            // lines.
            val open = mutableListOf<TextBlock>()    // tail blocks still accepting lines

            for (line in sorted) {
                // When several open blocks accept the line, the most recently opened one wins.
                val target = open.lastOrNull { canJoin(it, line) }
                if (target != null) target.lines.add(line)
                else blocks.add(TextBlock(line).also { open.add(it) })

                // A block closes once the current line is more than three of its font sizes below
                // its last line; at fs 10 a distance of 31 closes it.
                open.removeAll { line.baseline - it.lines.last().baseline > it.fontSize * 3 }
            }
            return blocks
        }

        private fun canJoin(block: TextBlock, line: TextLine): Boolean {
            val last = block.lines.last()
            val fs = block.fontSize
            if (last.style.mono != line.style.mono) return false
            // At fs 10 a line joins only if its size lies between 8.2 and 11.8.
            if (abs(line.fontSize - fs) > 0.18f * fs) return false
            if (last.invisible != line.invisible) return false
            val d = line.baseline - last.baseline
            // The new line must sit more than 0.3em below the last one, so same-baseline or higher
            // lines never join.
            if (d <= fs * 0.3f) return false
            // Expected line distance: the block's own leading once it has two lines, else 1.25em.
            val baseline = if (block.lines.size >= 2) block.leadingRatio * fs else fs * 1.25f
            // Example: a one-line block at fs 10 expects 12.5, so d may be up to max(16.875, 11.5)
            // = 16.875, which is also under 2fs = 20.
            if (d > max(baseline * 1.35f, fs * 1.15f) || d > 2f * fs) return false
            // column overlap
            val overlap = min(block.x1, line.x1) - max(block.x0, line.x0)
            // The horizontal overlap must cover at least 30% of the narrower of the block and the
            // line.
            if (overlap < min(block.x1 - block.x0, line.x1 - line.x0) * 0.3f) return false
            // Bulleted and numbered items stay separate blocks.
            if (!line.style.mono) {
                if (BULLET.containsMatchIn(line.text)) return false
                // In a bulleted item, a line not aligned with the item's continuation indent
                // starts something else.
                if (block.lines.size >= 2 && BULLET.containsMatchIn(block.lines.first().text) &&
                    abs(line.x0 - block.lines[1].x0) > 0.6f * fs
                ) return false
                // A change in weight stops a single-line block, such as a bold heading, from
                // taking the next line.
                if (last.style.bold != line.style.bold && block.lines.size == 1) return false
                val width = block.x1 - block.x0
                val endsProse = last.text.endsWith(".") || last.text.endsWith(":") ||
                    last.text.endsWith("?") || last.text.endsWith("!")
                // With block x0 at 0 and width 100, a last line ending in a period at x1 = 70
                // closes the paragraph.
                if (block.lines.size >= 2 && endsProse && last.x1 < block.x0 + width * 0.8f) return false
                // After a finished sentence, a line indented past the block's body starts a new block.
                if (block.lines.size >= 2 && line.x0 - block.lines[1].x0 > fs * 0.8f && endsProse) return false
            }
            return true
        }
    }
}
