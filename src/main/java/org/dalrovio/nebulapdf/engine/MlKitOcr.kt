/*
 * Renders PDF pages to bitmaps and runs ML Kit text recognition on them, returning lines in page
 * coordinates marked invisible. The file, renderer and recognizer stay open until close, and a
 * mutex serializes rendering while recognition runs outside it.
 */
package org.dalrovio.nebulapdf.engine

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

import org.dalrovio.nebulapdf.core.PageOcr
import org.dalrovio.nebulapdf.core.TextLine
import org.dalrovio.nebulapdf.core.TextStyle

/** On-device OCR for image-only pages. ML Kit Text Recognition reports line
 *  boxes in the rendered bitmap's pixel space; they are mapped onto the
 *  page's point space. */
class MlKitOcr(file: File) : PageOcr, AutoCloseable {

    private val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    /** PdfRenderer throws on a file that is not a PDF; the descriptor is closed before the error goes on. */
    internal val renderer = try { PdfRenderer(pfd) } catch (t: Throwable) { pfd.close(); throw t }
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * PdfRenderer allows only one open page at a time, so concurrent calls render one after
     * another.
     */
    private val lock = Mutex()

    override suspend fun recognize(pageIndex: Int, pageWidth: Float, pageHeight: Float): List<TextLine> {
        // An index past the document's pages yields no lines rather than an error.
        if (pageIndex >= renderer.pageCount) return emptyList()
        val bmp = lock.withLock {
            withContext(Dispatchers.IO) {
                renderer.openPage(pageIndex).use { p ->
                    // About 2200 px on the longer side, scaled between 1x and 3x.
                    val scale = (2200f / maxOf(p.width, p.height)).coerceIn(1f, 3f)
                    val b = Bitmap.createBitmap((p.width * scale).toInt(), (p.height * scale).toInt(), Bitmap.Config.ARGB_8888)
                    // Fills the bitmap with white so unpainted areas read as paper, not
                    // transparent pixels.
                    b.eraseColor(Color.WHITE)
                    p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                    b
                }
            }
        }
        // Ratios from bitmap pixels back to the caller's page units.
        val sx = pageWidth / bmp.width
        val sy = pageHeight / bmp.height
        return try {
            val result = recognizer.process(InputImage.fromBitmap(bmp, 0)).await()
            val out = mutableListOf<TextLine>()
            for (block in result.textBlocks) for (line in block.lines) {
                val r = line.boundingBox ?: continue
                // Baseline sits 20% of the box height above its bottom, and size is height / 1.15,
                // at least 4: a box 16 high gives baseline 3.2 above the bottom and size about
                // 13.9.
                val h = r.height() * sy
                out += TextLine(
                    text = line.text,
                    x0 = r.left * sx,
                    x1 = r.right * sx,
                    baseline = r.bottom * sy - h * 0.20f,
                    fontSize = (h / 1.15f).coerceAtLeast(4f),
                    style = TextStyle(),
                    invisible = true,
                )
            }
            out
        } finally {
            bmp.recycle()
        }
    }

    override fun close() {
        recognizer.close(); renderer.close(); pfd.close()
    }
}
