/*
 * Translating a PDF, from MainActivity's Traducir button through TranslationService and
 * BookTranslator to the Spanish PDF, with its progress, cancel, failures and notifications.
 */
package org.dalrovio.nebulapdf

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.util.Matrix
import java.io.File
import kotlinx.coroutines.runBlocking
import org.dalrovio.nebulapdf.core.BookTranslator
import org.dalrovio.nebulapdf.core.PageOcr
import org.dalrovio.nebulapdf.core.Summary
import org.dalrovio.nebulapdf.core.TermProtector
import org.dalrovio.nebulapdf.core.TextLine
import org.dalrovio.nebulapdf.core.TextStyle
import org.dalrovio.nebulapdf.engine.MlKitTranslator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TranslationTest : AppTest() {
    private val output = File(app.filesDir, "translated/documento (ES).pdf")
    private lateinit var input: String

    /** Opens the PDF as another app would, taps Traducir and runs the service it starts. */
    private fun translate(pdf: File): ServiceController<TranslationService> {
        launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)))
        waitForText("documento.pdf")
        compose.onNodeWithText("Traducir").performClick()
        val start = shadowOf(app).nextStartedService
        input = start.getStringExtra(TranslationService.EXTRA_INPUT)!!
        return Robolectric.buildService(TranslationService::class.java, start).create().startCommand(0, 1)
    }

    private inline fun <reified T : JobState> awaitState(): T {
        compose.waitUntil(60_000) { TranslationState.state.value is T }
        return TranslationState.state.value as T
    }

    /** The service stops itself last, once it has cleaned up. */
    private fun ServiceController<TranslationService>.awaitStop() =
        compose.waitUntil(10_000) { shadowOf(get()).isStoppedBySelf }

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    /** The service posts the result's notification right after it publishes the result. */
    private fun awaitNotification(title: String): Notification {
        val all = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications }
        compose.waitUntil(10_000) { all().any { it.title() == title } }
        return all().single { it.channelId == NebulaApp.CHANNEL_DONE }
    }

    @Test
    fun traducirWritesTheSpanishPdfInTheOriginalLayout() {
        val service = translate(Pdfs.book(File(app.filesDir, "book.pdf"), pages = 2))
        val done = awaitState<JobState.Done>()
        assertEquals(output, done.output)
        assertEquals(Summary(pages = 2, translatedBlocks = 4, keptBlocks = 2, ocrPages = 0, skippedPages = 0), done.summary)
        waitForText("¡Traducción terminada!")
        compose.onNodeWithText("2 páginas · 4 bloques traducidos · 2 conservados (código, términos, números)").assertExists()
        val text = Pdfs.text(output)
        assertTrue(text, text.contains("Capítulo 2\nEste capítulo explica cómo el herramienta funciona en el\nservidor."))
        assertTrue(text, text.contains("payload con el sistema"))
        assertTrue(text, text.contains(Pdfs.CODE))
        assertFalse(text, text.contains("chapter"))
        assertTrue(PDDocument.load(output).use { String(it.getPage(0).contents.readBytes()).contains(" re\nf") })
        service.awaitStop()
        assertFalse(File(input).exists())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun ocrReadsAPageWithoutTextAndSidewaysTextIsLeftAsItWas() {
        val scan = File(app.filesDir, "scan.pdf")
        val translated = File(app.filesDir, "scan (ES).pdf")
        PDDocument().use { doc ->
            doc.addPage(PDPage())
            val sideways = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, sideways).use { cs ->
                cs.beginText()
                cs.setFont(PDType1Font.HELVETICA, 12f)
                cs.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2, 300f, 300f))
                cs.showText("Sideways text stays")
                cs.endText()
            }
            doc.save(scan)
        }
        val ocr = object : PageOcr {
            override suspend fun recognize(pageIndex: Int, pageWidth: Float, pageHeight: Float) =
                listOf(TextLine("The book shows a simple example.", 72f, 300f, 100f, 12f, TextStyle(), invisible = true))
        }
        val summary = runBlocking {
            MlKitTranslator().use { BookTranslator(it, TermProtector(emptyList()), ocr).run(scan, translated) {} }
        }
        assertEquals(Summary(pages = 2, translatedBlocks = 1, keptBlocks = 0, ocrPages = 1, skippedPages = 1), summary)
        PDDocument.load(translated).use { doc ->
            val strip = PDFTextStripper()
            assertEquals("El libro muestra un simple ejemplo.", strip.apply { endPage = 1 }.getText(doc).trim())
            // The stripper reads it a glyph a line.
            assertEquals("Sidewaystextstays", strip.apply { startPage = 2; endPage = 2 }.getText(doc).filter { !it.isWhitespace() })
            // The OCR page's pixels are covered in white under the translation.
            assertTrue(String(doc.getPage(0).contents.readBytes()).contains("1 1 1 rg"))
        }
    }

    @Test
    fun theScreenShowsTheProgressAndCancelarStopsTheJob() {
        val service = translate(Pdfs.book(File(app.filesDir, "long.pdf"), pages = 200))
        waitFor { compose.onAllNodes(hasText("de 200…", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("documento.pdf").assertCountEquals(2) // picked, and running
        compose.onNodeWithText("Cancelar").performClick()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals("Traducción cancelada.", awaitState<JobState.Failed>().message)
        waitForText("Traducción cancelada.")
        assertFalse(output.exists())
    }

    @Test
    fun aLockedPdfFailsWithItsMessageAndReintentarAsksForTheFileAgain() {
        translate(Pdfs.book(File(app.filesDir, "locked.pdf"), password = "secreto")).awaitStop()
        assertEquals("El PDF está protegido con contraseña.", awaitState<JobState.Failed>().message)
        waitForText("El PDF está protegido con contraseña.")
        compose.onNodeWithText("Reintentar").performClick()
        assertEquals("Vuelve a seleccionar el archivo", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherErrorsShowTheirMessageAndReintentarStartsAgainWhileTheCopyExists() {
        translate(File(app.filesDir, "broken.pdf").apply { writeText("no es un PDF") }).awaitStop()
        assertTrue(awaitState<JobState.Failed>().message.startsWith("Error: "))
        assertEquals("documento.pdf", awaitNotification("No se pudo traducir").extras.getString(Notification.EXTRA_TEXT))
        // The service deleted the imported copy as it ended; one that is back is tried again.
        File(input).writeText("no es un PDF")
        compose.onNodeWithText("Reintentar").performClick()
        assertEquals(input, shadowOf(app).nextStartedService.getStringExtra(TranslationService.EXTRA_INPUT))
    }

    @Test
    fun notificationsShowTheProgressWithCancelarAndThenTheResult() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(NebulaApp.CHANNEL_PROGRESS).importance)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(NebulaApp.CHANNEL_DONE).importance)
        val service = translate(Pdfs.book(File(app.filesDir, "book.pdf")))
        val progress = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Traduciendo documento.pdf", progress.title())
        assertEquals(NebulaApp.CHANNEL_PROGRESS, progress.channelId)
        val cancel = progress.actions.single()
        assertEquals("Cancelar", cancel.title)
        assertEquals(TranslationService.ACTION_CANCEL, shadowOf(cancel.actionIntent).savedIntent.action)
        assertEquals(MainActivity::class.java.name, shadowOf(progress.contentIntent).savedIntent.component!!.className)
        assertEquals("documento.pdf", awaitNotification("Traducción lista").extras.getString(Notification.EXTRA_TEXT))
    }
}
