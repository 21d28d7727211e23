/*
 * Groups consecutive lines into a paragraph whose size, bounds, spacing and text are all
 * recomputed on each read from the mutable lines list. The list starts with one line, and the
 * getters read its first and last entries, so they rely on it staying non-empty.
 */
package org.dalrovio.nebulapdf.core

/** A paragraph: a group of consecutive text lines. */
class TextBlock(first: TextLine) {
    val lines = mutableListOf(first)

    val style: TextStyle get() = lines.first().style
    /**
     * Median size; with an even count it takes the upper middle, so sizes 9, 10, 12, 14 give 12.
     */
    val fontSize: Float get() = lines.map { it.fontSize }.sorted()[lines.size / 2]
    val x0: Float get() = lines.minOf { it.x0 }
    val x1: Float get() = lines.maxOf { it.x1 }
    /**
     * Top and bottom are estimated from baselines: about 0.85 of the font size above the first
     * line and 0.25 below the last.
     */
    val top: Float get() = lines.first().baseline - fontSize * 0.85f
    val bottom: Float get() = lines.last().baseline + fontSize * 0.25f

    /** True when more than half of the lines are invisible text. */
    val invisible: Boolean get() = lines.count { it.invisible } * 2 > lines.size

    /** Baseline-to-baseline distance relative to font size. */
    val leadingRatio: Float get() {
        if (lines.size < 2) return 1.2f
        // Only positive gaps count; for example, baselines 100, 114, 128 at size 10 give 1.4, and
        // the result is clamped to the range 1.0 to 2.2.
        val gaps = lines.zipWithNext { a, b -> b.baseline - a.baseline }.filter { it > 0 }
        if (gaps.isEmpty()) return 1.2f
        return (gaps.average().toFloat() / fontSize).coerceIn(1.0f, 2.2f)
    }

    val text: String get() = lines.map { it.text }.let { TextCleaner.join(it) }
}
