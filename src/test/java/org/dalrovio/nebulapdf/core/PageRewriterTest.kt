/*
 * Rewriting a page: its text is stripped whatever operator shows it while its drawings stay, a
 * translation wraps within its block and keeps its paragraph breaks, and text is made safe for the
 * standard fonts.
 */
package org.dalrovio.nebulapdf.core

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageRewriterTest {
    private fun page(doc: PDDocument) = PDPage().also { page ->
        doc.addPage(page)
        PDPageContentStream(doc, page).use { cs ->
            cs.addRect(60f, 500f, 200f, 40f)
            cs.fill()
            cs.beginText()
            cs.setFont(PDType1Font.HELVETICA, 10f)
            cs.newLineAtOffset(72f, 700f)
            cs.showText("Shown with Tj")
            cs.newLineAtOffset(0f, -12f)
            cs.showTextWithPositioning(arrayOf("Shown ", -200f, "with TJ"))
            cs.endText()
        }
    }

    @Test
    fun stripTextRemovesEveryTextOperatorAndKeepsTheDrawings() {
        PDDocument().use { doc ->
            val page = page(doc)
            PageRewriter(doc).stripText(page)
            assertEquals("", PDFTextStripper().getText(doc).trim())
            val content = String(page.contents.readBytes())
            assertTrue(content, content.contains("re\nf"))
        }
    }

    @Test
    fun aTranslationWrapsWithinItsBlockAndKeepsItsParagraphBreak() {
        PDDocument().use { doc ->
            val page = page(doc)
            val block = TextBlock(TextLine("Shown with Tj and more", 72f, 192f, 92f, 10f, TextStyle(), false))
            block.lines += TextLine("Shown with TJ", 72f, 150f, 104f, 10f, TextStyle(), false)
            val translated = "uno dos tres cuatro cinco seis siete ocho nueve diez\nfin"
            PageRewriter(doc).apply { stripText(page); draw(page, listOf(PlacedBlock(block, translated, cover = false))) }
            val lines = PDFTextStripper().getText(doc).trim().lines()
            assertTrue(lines.toString(), lines.size >= 3)
            assertEquals(translated.replace("\n", " "), lines.joinToString(" "))
            assertEquals("fin", lines.last())
            lines.forEach { assertTrue(it, PDType1Font.HELVETICA.getStringWidth(it) / 1000f * 10f <= 192f - 72f + 1f) }
        }
    }

    @Test
    fun sanitizeKeepsWhatTheFontEncodesAndReplacesTheRest() {
        assertEquals("Año -> v ?\n", Fonts.sanitize(PDType1Font.HELVETICA, "Año → ✓\u200b\u0007 日\n"))
    }
}
