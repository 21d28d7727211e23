/*
 * Prepares extracted PDF text for translation: join rebuilds wrapped lines into paragraphs, chunks
 * cuts long text at sentence ends, and looksLikeCode and isTranslatable filter out lines not worth
 * sending. It holds no state.
 */
package org.dalrovio.nebulapdf.core

/**
 * Text-layer helpers: cleaning extracted text, judging code lines and
 * chunking long text for translation.
 */
object TextCleaner {

    private val CODE_CHARS = "{}();=<>\"'+[]|&$\\_/*#"
    /**
     * Matches list markers followed by whitespace, such as "• ", "12. " or "(b) ".
     */
    private val BULLET = Regex("""^([•▪●◦‣∙·*]|\(?\d{1,3}[.)]|\(?[a-zA-Z][.)])\s""")
    private val CODE_START = Regex(
        """^(\$|#|>|PS [A-Z]:|C:\\|msf\d? |meterpreter|root@|[\w.-]+@[\w.-]+:|sudo |SELECT |INSERT |UPDATE |DELETE |<\?php|<script|import |def |function |var |let |const |public |private |class |#include)""",
    )

    /** Join wrapped body-text lines into flowing paragraphs (dehyphenates). */
    fun join(lines: List<String>): String {
        val parts = lines.map { it.trim() }.filter { it.isNotEmpty() }
        val out = StringBuilder()
        for ((i, s) in parts.withIndex()) {
            if (i == 0) {
                out.append(s)
                continue
            }
            val cur = out.toString()
            when {
                // A list item keeps its own line instead of merging into the previous paragraph.
                BULLET.containsMatchIn(s) -> out.append('\n').append(s)
                // Dehyphenation needs a lowercase letter on both sides, so "exam-" + "ple" gives
                // "example" while "co-" + "Op" stays "co- Op".
                cur.length > 1 && cur.endsWith("-") && cur[cur.length - 2].isLowerCase() &&
                    s.first().isLowerCase() -> {
                    out.setLength(out.length - 1)
                    out.append(s)
                }
                else -> out.append(' ').append(s)
            }
        }
        return out.toString()
    }

    /** Split a long text at sentence boundaries into chunks of about [max] chars.
     *  Short texts are returned as one chunk. */
    fun chunks(text: String, max: Int = 1200): List<String> {
        if (text.length <= max) return listOf(text)
        // The lookbehind keeps the punctuation with its sentence and drops only the whitespace
        // after it, which is put back as one space.
        val sentences = text.split(Regex("(?<=[.!?;])\\s+"))
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        for (s in sentences) {
            // A single sentence longer than max still becomes one over-long chunk; with max 10,
            // "Aaaa. Bbbb. Cccc." gives three chunks, since 5 + 5 + 1 = 11.
            if (cur.isNotEmpty() && cur.length + s.length + 1 > max) {
                out.add(cur.toString())
                cur.clear()
            }
            if (cur.isNotEmpty()) cur.append(' ')
            cur.append(s)
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /** True if this text looks like a code or terminal line. */
    fun looksLikeCode(text: String): Boolean {
        val t = text.trim()
        if (CODE_START.containsMatchIn(t)) return true
        val sym = t.count { it in CODE_CHARS }
        // Lines under 12 characters count as code only by their opening; longer ones need over 9%
        // symbols, so 2 in 20 qualifies.
        return t.length >= 12 && sym.toFloat() / t.length > 0.09f
    }

    /** True if this text has enough letters to be worth translating. */
    fun isTranslatable(text: String): Boolean {
        val letters = text.count { it.isLetter() }
        val nonSpace = text.count { !it.isWhitespace() }
        // Requires two letters that make up 40% of non-space characters, so "A1" and "12.5%" are
        // rejected.
        return letters >= 2 && letters >= nonSpace * 0.4f
    }
}
