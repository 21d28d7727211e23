/*
 * Writes the small PDFs that the tests hand to the app: pages of English prose with a glossary term,
 * a line of code and a drawn box, optionally locked with a password.
 */
package org.dalrovio.nebulapdf

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File

object Pdfs {
    val PROSE = listOf(
        "This chapter explains how the tool works on the server. You must",
        "read the first section before you use the payload with the system.",
        "The book shows a simple example for each user of the network.",
    )
    const val CODE = "sudo nmap -sV 10.0.0.1"

    fun book(file: File, pages: Int = 1, password: String? = null): File {
        PDDocument().use { doc ->
            repeat(pages) {
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use { cs ->
                    cs.addRect(60f, 500f, 200f, 40f)
                    cs.fill()
                    line(cs, PDType1Font.HELVETICA_BOLD, 16f, 72f, 720f, "Chapter ${it + 1}")
                    PROSE.forEachIndexed { i, text -> line(cs, PDType1Font.HELVETICA, 11f, 72f, 690f - i * 14f, text) }
                    line(cs, PDType1Font.COURIER, 10f, 72f, 620f, CODE)
                }
            }
            if (password != null) doc.protect(StandardProtectionPolicy("owner", password, AccessPermission()))
            doc.save(file)
        }
        return file
    }

    fun text(file: File): String = PDDocument.load(file).use { PDFTextStripper().getText(it) }

    private fun line(cs: PDPageContentStream, font: PDFont, size: Float, x: Float, y: Float, text: String) {
        cs.beginText()
        cs.setFont(font, size)
        cs.newLineAtOffset(x, y)
        cs.showText(text)
        cs.endText()
    }
}
