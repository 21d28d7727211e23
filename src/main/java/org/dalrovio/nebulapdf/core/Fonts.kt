/*
 * Chooses a built-in Standard-14 Type 1 font for a text style and rewrites strings so that font
 * can encode them. Each character is kept if the font can encode it, otherwise replaced from a
 * substitution table, otherwise reduced to ASCII by Unicode decomposition. Widths are measured in
 * points.
 */
package org.dalrovio.nebulapdf.core

import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.IOException
import java.text.Normalizer

/** Picks a Standard-14 font approximating the source style and makes strings safe to encode. */
object Fonts {
    /**
     * Caches whether a font, keyed by name, can encode a character, so encode runs once per pair.
     */
    private val supported = HashMap<Pair<String, Char>, Boolean>()

    /**
     * Monospace takes priority over serif when both flags are set.
     */
    fun pick(s: TextStyle): PDFont = when {
        s.mono && s.bold && s.italic -> PDType1Font.COURIER_BOLD_OBLIQUE
        s.mono && s.bold -> PDType1Font.COURIER_BOLD
        s.mono && s.italic -> PDType1Font.COURIER_OBLIQUE
        s.mono -> PDType1Font.COURIER
        s.serif && s.bold && s.italic -> PDType1Font.TIMES_BOLD_ITALIC
        s.serif && s.bold -> PDType1Font.TIMES_BOLD
        s.serif && s.italic -> PDType1Font.TIMES_ITALIC
        s.serif -> PDType1Font.TIMES_ROMAN
        s.bold && s.italic -> PDType1Font.HELVETICA_BOLD_OBLIQUE
        s.bold -> PDType1Font.HELVETICA_BOLD
        s.italic -> PDType1Font.HELVETICA_OBLIQUE
        else -> PDType1Font.HELVETICA
    }

    private val replacements = mapOf(
        '→' to "->",
        '←' to "<-",
        '⇒' to "=>",
        '≤' to "<=",
        '≥' to ">=",
        '≠' to "!=",
        '✓' to "v",
        '✔' to "v",
        '✗' to "x",
        '✘' to "x",
        '★' to "*",

        '▪' to "•",
        '●' to "•",
        '◦' to "•",
        '‣' to "•",
        '∙' to "•",

        '\u00a0' to " ",
        '\u2009' to " ",
        '\u200b' to "",

        '\ufffd' to "?",

        '−' to "-",
        '‐' to "-",
        '‑' to "-",

        '′' to "'",
        '″' to "\"",
        '…' to "...",
    )

    @Throws(IOException::class)
    fun sanitize(font: PDFont, text: String): String = buildString {
        for (c in text) {
            when {
                // Newline is tested before the control check because isISOControl is true for it.
                c == '\n' -> append(c)
                c.isISOControl() -> Unit
                supported.getOrPut(font.name to c) {
                    try {
                        font.encode(c.toString()); true
                    } catch (e: Exception) {
                        false
                    }
                } -> append(c)
                // Replacements are sanitized again, so an unencodable "•" reaches decomposition,
                // keeps no ASCII and becomes "?".
                c in replacements -> append(sanitize(font, replacements.getValue(c)))

                else -> append(
                    Normalizer.normalize(c.toString(), Normalizer.Form.NFKD)
                        .filter { it.code in 0x00..0x7F && !it.isISOControl() }
                        .ifEmpty { "?" })
            }
        }
    }

    fun width(font: PDFont, text: String, size: Float): Float = try {

        // Glyph widths are in thousandths of the size, so 500 units at size 12 give 6 points.
        font.getStringWidth(text.trimEnd('\n')) / 1000f * size
    } catch (e: Exception) {

        // When measuring fails, each character counts as half the font size.
        text.length * size * 0.5f
    }
}
