/*
 * Translates a whole PDF in place, page by page. Each page's text blocks are read from its text
 * layer, or recognised by OCR on a page that has none; prose is translated with its technical
 * terms protected, code and terms are kept, and PageRewriter strips the page's text and draws the
 * blocks back where they stood, so pictures and drawings stay as they were.
 */
package org.dalrovio.nebulapdf.core

import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class BookTranslator(
    private val translator: TextTranslator,
    private val protector: TermProtector,
    private val ocr: PageOcr?,
) {

    /** A password-protected PDF throws PDFBox's InvalidPasswordException from here. */
    suspend fun run(input: File, output: File, onProgress: (Progress) -> Unit): Summary {
        var translated = 0
        var kept = 0
        var ocrPages = 0
        var skipped = 0
        PDDocument.load(input).use { doc ->
            val total = doc.numberOfPages
            val extractor = BlockExtractor()
            val rewriter = PageRewriter(doc)
            for (index in 0 until total) {
                // Cancelling the job stops it between pages.
                currentCoroutineContext().ensureActive()
                onProgress(Progress(index + 1, total, "Traduciendo página ${index + 1} de $total…"))
                val page = doc.getPage(index)
                val text = extractor.extract(doc, index)
                // Text that runs mostly sideways cannot be laid out again: the page stays as it was.
                if (text.rotatedGlyphs * 2 > text.totalGlyphs) {
                    skipped++
                    continue
                }
                var blocks = text.blocks
                if (text.totalGlyphs == 0 && ocr != null) {
                    blocks = BlockExtractor.group(ocr.recognize(index, page.cropBox.width, page.cropBox.height))
                    if (blocks.isNotEmpty()) ocrPages++
                }
                if (blocks.isEmpty()) continue
                val placed = blocks.map { block ->
                    val result = translate(block)
                    if (result == null) kept++ else translated++
                    // Invisible and OCR text lies over the page's pixels, which the cover hides.
                    PlacedBlock(block, result, cover = block.invisible)
                }
                rewriter.stripText(page)
                rewriter.draw(page, placed)
            }
            doc.save(output)
            return Summary(total, translated, kept, ocrPages, skipped)
        }
    }

    /** The block's translation, or null when it is kept as it stands. */
    private suspend fun translate(block: TextBlock): String? {
        val text = block.text
        if (block.style.mono || TextCleaner.looksLikeCode(text) || !TextCleaner.isTranslatable(text) ||
            protector.isFullyTechnical(text)
        ) return null
        val protected = protector.protect(text)
        val parts = TextCleaner.chunks(protected.text).map { translator.translate(it) ?: return null }
        return protector.restore(parts.joinToString(" "), protected.saved)
    }
}
