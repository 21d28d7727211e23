package org.dalrovio.nebulapdf.core

import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser
import com.tom_roush.pdfbox.pdfwriter.ContentStreamWriter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDStream
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject
import com.tom_roush.pdfbox.util.Matrix
import kotlin.math.abs

/**
 * Edits one page of the original document: erases only the *letterforms* of the
 * text we found (leaving every vector drawing and photograph untouched) and
 * paints the translation on top at the matching position and size.
 */
internal class PageRewriter(private val doc: PDDocument) {

    /**
     * Remove text-showing operators from a page's content stream so the original
     * glyphs no longer render — leaving the page truly empty (no PDF text
     * selects or copies) yet every vector path, fill and image untouched. This is
     * a dumb content-stream filter rather than rendering-mode surgery, so it
     * cannot depend on how a given PDFBox version reports Tr state. The *whole*
     * page's text is stripped, not just the translated blocks, for the privacy
     * guarantee of a text-free page.
     */
    fun stripText(page: PDPage) {
        val parser = PDFStreamParser(page)
        parser.parse()
        val kept = removeTextOps(parser.tokens)
        val stream = PDStream(doc)
        stream.createOutputStream(COSName.FLATE_DECODE).use { ContentStreamWriter(it).writeTokens(kept) }
        page.setContents(stream)
        // Also strip text drawn *inside* embedded form XObjects (footers, stamps,
        // repeated headers) by editing their own content stream with the same
        // operator filter.
        page.resources?.let { stripForms(it, 0) }
    }

    // XObject streams already rewritten (by content-stream identity), so a form
    // invoked many times — or shared across pages — is rewritten once; reused
    // across pages since the same COSStream is skipped.
    private val strippedForms = HashSet<Any>()
    companion object {
        // Text-showing operators (BT/ET and the graphics-state ops are kept).
        private val TEXT_OPS = setOf("Tj", "TJ", "'", "\"")
    }

    private fun stripForms(resources: PDResources, depth: Int) {
        if (depth > 6) return // bound recursion on pathological self-referencing forms
        for (name in resources.xObjectNames) {
            val xo = try { resources.getXObject(name) } catch (_: Exception) { null }
            if (xo is PDFormXObject) {
                val cos = xo.cosObject
                if (strippedForms.add(cos)) {
                    try {
                        val p = PDFStreamParser(xo).also { it.parse() }
                        if (p.tokens.any { it is Operator && it.name in TEXT_OPS }) {
                            val kept = removeTextOps(p.tokens)
                            cos.createOutputStream(COSName.FLATE_DECODE).use { ContentStreamWriter(it).writeTokens(kept) }
                        }
                    } catch (_: Exception) {
                        // Malformed/unparsable form: leave as-is.
                    }
                    xo.resources?.let { stripForms(it, depth + 1) }
                }
            }
        }
    }

    /**
     * Streaming content-stream filter. Text-showing operators drop themselves
     * *together with their preceding operands*. Operands accumulate in a small
     * buffer and are flushed to the output only when a non-text operator ends the
     * run, so peak memory is bounded by the longest operand run (e.g. a TJ array)
     * rather than by the whole stream.
     */
    private fun removeTextOps(tokens: List<Any>): List<Any> {
        val out = ArrayList<Any>(tokens.size)
        val operands = ArrayList<Any>()
        for (token in tokens) {
            if (token is Operator) {
                if (token.name !in TEXT_OPS) {
                    out.addAll(operands)
                    out.add(token)
                }
                operands.clear()
            } else {
                operands.add(token)
            }
        }
        // Trailing operands with no operator (malformed tail) are preserved verbatim.
        out.addAll(operands)
        return out
    }

    /**
     * Paint the blocks: an optional white cover behind each one, then its
     * translation flowed into the layout slot, or the original lines drawn
     * verbatim at their position when there is no translation.
     */
    fun draw(page: PDPage, blocks: List<PlacedBlock>) {
        if (blocks.isEmpty()) return
        val cropBox = page.cropBox
        val pageW = cropBox.width
        val pageH = cropBox.height
        val ox = cropBox.lowerLeftX
        val oy = cropBox.upperRightY

        PDPageContentStream(
            doc, page, PDPageContentStream.AppendMode.APPEND, true, true,
        ).use { cs ->
            for (block in blocks) {
                val src = block.source
                if (block.cover) {
                    cs.setNonStrokingColor(1f, 1f, 1f)
                    val pad = src.fontSize * 0.15f
                    cs.addRect(src.x0 + ox - pad, oy - src.bottom - pad,
                        (src.x1 - src.x0) + pad * 2, (src.bottom - src.top) + pad * 2)
                    cs.fill()
                }

                val translated = block.translated
                if (translated == null) {
                    drawVerbatim(cs, src, ox, oy)
                } else {
                    drawFlowed(cs, src, translated, ox, oy, pageW, pageH, blocks)
                }
            }
        }
    }

    /** Fallback: draw the source line at its original position, scaled to fit. */
    private fun drawVerbatim(cs: PDPageContentStream, b: TextBlock, ox: Float, oy: Float) {
        for (line in b.lines) {
            val font = Fonts.pick(line.style)
            val text = Fonts.sanitize(font, line.text)
            if (text.isBlank()) continue
            var size = line.fontSize
            val measured = Fonts.width(font, text, size)
            val target = (line.x1 - line.x0) * 1.08f + 2f
            if (measured > target && measured > 0f) size *= (target / measured).coerceAtLeast(0.6f)
            cs.beginText()
            cs.setFont(font, size)
            setColor(cs, line.style.color)
            cs.setTextMatrix(Matrix.getTranslateInstance(line.x0 + ox, oy - line.baseline))
            cs.showText(text)
            cs.endText()
        }
    }

    /**
     * Flow-render: wrap the translation into the block's measured slot and draw it
     * justified (or aligned) with an adaptive font size and line pitch — the step
     * that turns an in-place patch into reflowed, reading-quality text.
     */
    private fun drawFlowed(
        cs: PDPageContentStream, b: TextBlock, translated: String,
        ox: Float, oy: Float, pageW: Float, pageH: Float, all: List<PlacedBlock>,
    ) {
        val font = Fonts.pick(b.style)
        val text = Fonts.sanitize(font, translated)

        var fontSize = b.fontSize
        val lines = b.lines
        var leftFirst = lines.first().x0
        var leftRest = if (lines.size > 1) lines[1].x0 else leftFirst
        var baseLeft = minOf(leftFirst, leftRest)
        var rightMost = b.x1
        val leadingMul = b.leadingRatio
        val singleLine = lines.size == 1
        val centered = isCentered(b, pageW)

        // For a right-aligned block, read the prefix each line actually occupies
        // (roster prefixes of different lengths) and pin the line *ends* to the
        // original right edge — so the ragged edge survives.
        val rightAligned = !centered && isRightAligned(b)

        // Never flow into a neighbouring column/block: cap rightMost at the
        // nearest block that sits to the right at the same rows, and don't widen
        // past the initially-computed limit.
        if (singleLine) {
            val others = all.map { it.source }
                .filter { it !== b && it.top < b.bottom && it.bottom > b.top }
            val rightLimit = minOf(
                pageW - 18f,
                others.filter { it.x0 >= b.x1 - 1f }.minOfOrNull { it.x0 - 6f } ?: Float.MAX_VALUE,
            )
            // Symmetric: don't move the start point leftward past a block that
            // sits to the *left* in these rows (used by right-aligned lines,
            // which extend leftward whenever the translation overflows).
            val leftLimit = maxOf(
                18f,
                others.filter { it.x1 <= b.x0 + 1f }.maxOfOrNull { it.x1 + 6f } ?: 0f,
            )

            // If the translation is wider than the reserved span, widen toward the
            // nearest blank neighbour rather than shrinking the text.
            val slot = rightMost - baseLeft
            val needed = Fonts.width(font, text, fontSize) - slot
            if (needed > 0f) {
                when {
                    centered -> {
                        // Symmetric: keep the centre so the slot stays centred.
                        baseLeft = maxOf(leftLimit, baseLeft - needed / 2)
                        rightMost = minOf(rightLimit, rightMost + needed / 2)
                    }
                    rightAligned -> baseLeft = maxOf(leftLimit, baseLeft - needed)
                    else -> rightMost = minOf(rightLimit, rightMost + needed)
                }
            }
            leftFirst = baseLeft
        }

        // Bound the right-aligned reflow's growth leftward too, so a translation
        // that overflows the prefix-narrowed start can't sprawl into text to the
        // left — same leftLimit the single-line path uses.
        if (!singleLine && rightAligned) {
            val others = all.map { it.source }
                .filter { it !== b && it.top < b.bottom && it.bottom > b.top && it.x1 <= b.x0 + 1f }
            val leftLimit = maxOf(18f, others.maxOfOrNull { it.x1 + 6f } ?: 0f)
            val maxW = (b.x1 - baseLeft) * 1.35f      // cap growth toward the origin
            baseLeft = maxOf(leftLimit, b.x1 - maxW)
            leftFirst = baseLeft
            leftRest = baseLeft
        }

        // Vertical ceiling: the body must end before the nearest block below it
        // that overlaps its horizontal span, so it can't slide under one.
        val ceiling0 = all.asSequence()
            .map { it.source }
            .filter { it !== b && it.top >= b.bottom - 0.5f &&
                      minOf(it.x1, rightMost) - maxOf(it.x0, baseLeft) > 0f }
            .minOfOrNull { it.top }
            ?.let { it - 0.1f * fontSize }
            ?: (pageH - 14f)
        val ceiling = minOf(ceiling0, pageH - 8f)

        val topBaseline = lines.first().baseline
        val maxBodyH = maxOf(ceiling - (topBaseline - fontSize * 0.85f), (b.bottom - b.top))

        // Wrap with the reflow style appropriate to the shape, then shrink until
        // the paragraph fits the block height.
        val wrapped = if (singleLine) {
            val one = text.replace('\n', ' ')
            val w0 = Fonts.width(font, one, fontSize)
            val slot0 = rightMost - baseLeft
            if (w0 > slot0 && w0 > 0f) fontSize = (fontSize * slot0 / w0).coerceAtLeast(fontSize * 0.45f)
            listOf(one)
        } else {
            var size = fontSize
            var w = wrap(font, text, size, rightMost - leftFirst.coerceAtLeast(baseLeft),
                rightMost - leftRest.coerceAtLeast(baseLeft))
            // The floor keeps legibility (the block will overlap its neighbours
            // rather than collapse to 1 pt).
            while (size * 0.85f + (w.size - 1) * size * leadingMul + size * 0.25f > maxBodyH
                && size > maxOf(fontSize * 0.6f, 4f)) {
                size -= maxOf(fontSize * 0.03f, 0.2f)
                w = wrap(font, text, size, rightMost - leftFirst.coerceAtLeast(baseLeft),
                    rightMost - leftRest.coerceAtLeast(baseLeft))
            }
            fontSize = size
            w
        }

        cs.beginText()
        cs.setFont(font, fontSize)
        setColor(cs, b.style.color)

        val justify = !centered && isJustified(b)
        for ((index, line) in wrapped.withIndex()) {
            val leftX = (if (index == 0) leftFirst else leftRest).coerceAtLeast(baseLeft)
            val span = rightMost - leftX
            val w = Fonts.width(font, line, fontSize)
            val startX = when {
                centered -> if (singleLine) (baseLeft + rightMost) / 2 - w / 2
                            else (b.x0 + b.x1) / 2 - w / 2
                rightAligned -> rightMost - w
                else -> leftX
            }
            val baseline = topBaseline + index * fontSize * leadingMul
            val isLast = if (index != wrapped.lastIndex) line.endsWith("\n") else true
            val spaces = line.count { it == ' ' }
            val extra = if (justify && !isLast && spaces > 0 && w < span) (span - w) / spaces else 0f
            cs.setWordSpacing(extra.coerceAtMost(fontSize * 0.6f))
            cs.setTextMatrix(Matrix.getTranslateInstance(ox + startX, oy - baseline))
            cs.showText(line.trimEnd('\n'))
        }
        cs.setWordSpacing(0f)
        cs.endText()
    }

    /**
     * True when a multi-line block is right-aligned: every line ends at (nearly)
     * the same right edge while the left edges are ragged — rosters where the
     * value follows a variable-length prefix.
     */
    private fun isRightAligned(b: TextBlock): Boolean {
        val lines = b.lines
        if (lines.size < 2) return false
        val spreadLeft = lines.maxOf { it.x0 } - lines.minOf { it.x0 }
        if (spreadLeft <= b.fontSize) return false          // left-aligned, not ragged
        val tol = b.fontSize * 0.4f
        return lines.all { (b.x1 - it.x1) < tol }
    }

    /** True when the block's lines taper at a common centreline (title/heading). */
    private fun isCentered(b: TextBlock, pageW: Float): Boolean {
        val lines = b.lines
        if (lines.size == 1) {
            val mid = (lines[0].x0 + lines[0].x1) / 2f
            return abs(mid - pageW / 2f) < pageW * 0.03f && lines[0].x0 > pageW * 0.15f
        }
        val mid = (b.x0 + b.x1) / 2f
        val spread = lines.maxOf { it.x0 } - lines.minOf { it.x0 }
        if (spread <= b.fontSize) return false          // not ragged, can't centre
        return lines.all { abs((it.x0 + it.x1) / 2f - mid) < b.fontSize * 0.6f }
    }

    /** True if a multi-line block is typeset justified (right edges align for most lines). */
    private fun isJustified(b: TextBlock): Boolean {
        val lines = b.lines
        if (lines.size < 4) return false
        // Most lines (all but the last) end at the common right edge.
        val tol = (b.x1 - b.x0) * 0.015f + 0.5f
        val nonLast = lines.dropLast(1)
        val aligned = nonLast.count { (b.x1 - it.x1) < tol }
        return aligned >= nonLast.size * 0.8f
    }

    private fun setColor(cs: PDPageContentStream, rgb: Int) {
        cs.setNonStrokingColor(
            ((rgb shr 16) and 0xFF) / 255f,
            ((rgb shr 8) and 0xFF) / 255f,
            (rgb and 0xFF) / 255f,
        )
    }

    /** Greedy wrap using a narrower width for the first line (indent) and the rest. */
    private fun wrap(
        font: PDFont, text: String, size: Float, firstWidth: Float, restWidth: Float,
    ): List<String> {
        val result = ArrayList<String>()
        val paragraphs = text.split('\n')
        val lastPara = paragraphs.lastIndex
        paragraphs.forEachIndexed { pi, para ->
            var current = StringBuilder()
            val words = para.split(' ').filter { it.isNotEmpty() }
            for (word in words) {
                val width = if (result.isEmpty()) firstWidth else restWidth
                val candidate = if (current.isEmpty()) word else "$current $word"
                if (current.isNotEmpty() && Fonts.width(font, candidate, size) > width) {
                    result.add(current.toString())
                    current = StringBuilder(word)
                } else {
                    current = StringBuilder(candidate)
                }
            }
            // Preserve the hard break between paragraphs.
            result.add(current.toString() + if (pi < lastPara) "\n" else "")
        }
        return result.filter { it.isNotEmpty() }
    }
}
