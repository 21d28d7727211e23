/*
 * The rules that translating rests on: what is protected from translation
 * and put back, how text is joined, cut and judged, how lines make blocks, and the job's names and
 * state.
 */
package org.dalrovio.nebulapdf.core

import org.dalrovio.nebulapdf.JobState
import org.dalrovio.nebulapdf.TranslationService
import org.dalrovio.nebulapdf.TranslationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Under Robolectric because BlockExtractor's PDFBox base class loads its glyph list from Android. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Each fake line's right edge is estimated as half the font size per character, so "Heading"
     * at size 10 runs from 72 to 107.
     */
    private fun line(text: String, baseline: Float, x0: Float = 72f, size: Float = 10f, style: TextStyle = TextStyle(), invisible: Boolean = false) =
        TextLine(text, x0, x0 + text.length * size * 0.5f, baseline, size, style, invisible)

    @Test
    fun termProtectorHidesTermsInOrderAndPutsThemBack() {
        val protector = TermProtector(listOf("reverse shell", "exploit"))
        val p = protector.protect("Run the reverse  shell from /usr/bin/nc with --help and TLS exploits")
        // Numbers follow the saved order, not text order: the path and flag get 0 and 1, the term
        // "reverse  shell" (double space kept) 2, the plural "exploits" 3 and the acronym TLS 4.
        assertEquals("Run the {{2}} from {{0}} with {{1}} and {{4}} {{3}}", p.text)
        // Restoring the placeholder text with restore() is expected to accept "{{ 2 }}", "{0}" and
        // "{{{1}}}"; the missing 3 and 4 are appended as "(exploits, TLS)", and the trailing
        // spaces are dropped.
        assertEquals(listOf("/usr/bin/nc", "--help", "reverse  shell", "exploits", "TLS"), p.saved)
        // Mangled placeholders are put back; lost ones are added at the end in their saved order.
        assertEquals(
            "Ejecuta el reverse  shell desde /usr/bin/nc con --help (exploits, TLS)",
            protector.restore("Ejecuta el {{ 2 }} desde {0} con {{{1}}}  ", p.saved),
        )
        // A path saved inside a wider term comes back within it, once.
        val nested = protector.protect("Run `/usr/bin/nc` now")
        assertEquals("Run `/usr/bin/nc` now", protector.restore(nested.text, nested.saved))
        // An all-caps heading keeps its words: no acronyms are taken from it.
        assertEquals(emptyList<String>(), protector.protect("SECURITY BASICS FOR USERS").saved)
        // Expected true only when every token is technical; one plain word such as "see" makes it
        // false.
        assertTrue(protector.isFullyTechnical("a.exe --help"))
        assertFalse(protector.isFullyTechnical("see a.exe"))
        // With no terms and no technical tokens, nothing is replaced.
        assertFalse(TermProtector(emptyList()).protect("the shell").text.contains("{{"))
    }

    @Test
    fun textCleanerJoinsCutsAndJudgesText() {
        // A line-end hyphen before a lowercase start is removed ("exam-" + " ple" gives
        // "example"), but before "Op" it stays with a space; the empty line and the bullet start a
        // new line.
        assertEquals("An example of co- Op text\n• item", TextCleaner.join(listOf("An exam-", " ple of co-", "Op text", "", "• item")))
        assertEquals(listOf("Aaaa.", "Bbbb.", "Cccc."), TextCleaner.chunks("Aaaa. Bbbb. Cccc.", 10))
        // At a limit of 12 the first two sentences fit together (11 characters), but adding "
        // Cccc." would make 17, so it goes to its own chunk.
        assertEquals(listOf("Aaaa. Bbbb.", "Cccc."), TextCleaner.chunks("Aaaa. Bbbb. Cccc.", 12))
        assertEquals(listOf("Short."), TextCleaner.chunks("Short.", 10))
        // A shell prompt, and brackets with a closing semicolon, each mark a line as code.
        assertTrue(TextCleaner.looksLikeCode("\$ ls -la"))
        assertTrue(TextCleaner.looksLikeCode("x = a[i] + b[j];"))
        assertFalse(TextCleaner.looksLikeCode("The book shows a simple example."))
        // Short codes and numbers with symbols have no words worth translating.
        assertFalse(TextCleaner.isTranslatable("A1"))
        assertFalse(TextCleaner.isTranslatable("12.5%"))
        assertTrue(TextCleaner.isTranslatable("Hello world"))
    }

    @Test
    fun groupJoinsWrappedLinesAndSplitsTheRest() {
        val blocks = BlockExtractor.group(listOf(
            line("Heading", 80f, style = TextStyle(bold = true)),
            line("A paragraph that wraps", 100f),
            line("onto a second line", 112f),
            line("• a bullet item", 124f),
            line("val code = 1", 136f, style = TextStyle(mono = true)),
            line("Far below", 200f),
            line("Another column", 112f, x0 = 400f),
            line("Scanned text", 212f, invisible = true),
        ))
        // Blocks are expected in order of their top baseline, so the column at 112 comes between
        // the paragraph (100) and the bullet (124); bold, bullet, monospace, a 64-point gap and
        // invisibility each start a new block.
        assertEquals(
            listOf("Heading", "A paragraph that wraps onto a second line", "Another column", "• a bullet item",
                "val code = 1", "Far below", "Scanned text"),
            blocks.map { it.text },
        )
    }

    @Test
    fun textBlockMeasuresItsLines() {
        val block = TextBlock(line("a", 100f, size = 9f))
        listOf(line("b", 114f, size = 10f, invisible = true), line("c", 128f, size = 12f, invisible = true), line("d", 128f, size = 14f))
            .forEach { block.lines += it }
        // From sizes 9, 10, 12 and 14 the expected 12 is neither their mean (11.25) nor their
        // largest.
        assertEquals(12f, block.fontSize)
        assertEquals(14f / 12f, block.leadingRatio, 0.001f) // the gaps 14 and 14; the 0 does not count
        // Two invisible lines out of four leave the block visible; two out of three, after "d" is
        // removed, make it invisible.
        assertFalse(block.invisible)
        block.lines.removeAt(3)
        assertTrue(block.invisible)
        // A single line has no gap, so the default of 1.2 is expected.
        assertEquals(1.2f, TextBlock(line("one", 100f)).leadingRatio)
        // A 50-point gap at size 10 would give 5, yet 2.2 is expected.
        assertEquals(2.2f, TextBlock(line("a", 100f)).apply { lines += line("b", 150f) }.leadingRatio)
    }

    @Test
    fun theJobNamesItsOutputAndKeepsARunningState() {
        // Only a final ".pdf" is replaced, so "a.b" keeps its dot, and a name without it still
        // gets " (ES).pdf".
        assertEquals("a.b (ES).pdf", TranslationService.outputName("a.b.pdf"))
        assertEquals("notes (ES).pdf", TranslationService.outputName("notes"))
        val running = JobState.Running("a.pdf", 1, 2, "…")
        TranslationState.mutable.value = running
        // reset() leaves a running job untouched and clears only finished or failed ones to Idle.
        TranslationState.reset()
        assertEquals(running, TranslationState.state.value)
        TranslationState.mutable.value = JobState.Failed("a.pdf", "x")
        TranslationState.reset()
        assertEquals(JobState.Idle, TranslationState.state.value)
        TranslationState.mutable.value = JobState.Done("a.pdf", File("a (ES).pdf"), Summary(1, 1, 0, 0, 0))
        TranslationState.reset()
        assertEquals(JobState.Idle, TranslationState.state.value)
    }
}
