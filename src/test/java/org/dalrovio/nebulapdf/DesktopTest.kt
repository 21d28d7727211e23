/*
 * The desktop's jobs, each run from MainActivity as a user runs it.
 */
package org.dalrovio.nebulapdf

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.dalrovio.nebulapdf.core.Summary
import org.dalrovio.nebulapdf.core.TermProtector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DesktopTest : AppTest() {
    private val closeButton = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText)

    private fun menuShown() = compose.onAllNodesWithText("Acerca de").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startShowsTheTranslatorWindowAndTheTaskbar() {
        launch()
        assertTrue(titleShown(Screen.Translator))
        compose.onNodeWithText("Inicio").assertExists()
        compose.onNodeWithText("Traducir").assertIsNotEnabled()
        compose.onNode(SemanticsMatcher("clock") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{1,2}:\\d{2}\\W+[AP]M")) }
        }).assertExists()
    }

    @Test
    fun theStartMenuSwitchesScreensAndCloses() {
        launch()
        for ((entry, screen) in listOf(
            "Mis traducciones" to Screen.Library, "Glosario técnico" to Screen.Glossary,
            "Acerca de" to Screen.About, "Traducir un PDF" to Screen.Translator,
        )) {
            menu(entry)
            assertTrue(entry, titleShown(screen))
        }
        menu("Mis traducciones")
        compose.onNode(closeButton).performClick()
        assertTrue(titleShown(Screen.Translator))

        compose.onNodeWithText("Inicio").performClick()
        compose.onRoot().performTouchInput { click(Offset(width - 10f, 10f)) }
        assertFalse(menuShown())
        compose.onNodeWithText("Inicio").performClick()
        compose.onAllNodesWithText(Screen.Translator.title)[1].performClick()
        assertFalse(menuShown())
    }

    @Test
    fun aPickedPdfIsImportedAndAnUnreadableOneGivesAToast() {
        launch()
        compose.onNodeWithText("Seleccionar…").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertArrayEquals(arrayOf("application/pdf"), request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(sharedPdf("report.pdf")))
        waitForText("report.pdf")
        compose.onNodeWithText("Traducir").assertIsEnabled()
        assertEquals(1, File(app.cacheDir, "input").listFiles()!!.size)

        compose.onNodeWithText("Seleccionar…").performClick()
        val missing = Uri.fromFile(File(app.filesDir, "missing.pdf"))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(missing))
        waitForToast("No se pudo leer el PDF")
    }

    @Test
    fun aPdfSharedOrOpenedFromAnotherAppBecomesThePickedDocument() {
        launch(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, sharedPdf("shared.pdf")))
        waitForText("shared.pdf")
        // A file:// URI has no display name: importPdf names it documento.pdf.
        val opened = Uri.fromFile(Pdfs.book(File(app.filesDir, "opened.pdf")))
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, opened))
        waitForText("documento.pdf")
        val missing = Uri.fromFile(File(app.filesDir, "missing.pdf"))
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, missing))
        waitForToast("No se pudo abrir el archivo")
    }

    @Test
    fun theOptionsAreWrittenToSettings() {
        launch()
        compose.onNodeWithText("Conservar términos técnicos en inglés").performClick()
        compose.onNodeWithText("Reconocer texto en páginas escaneadas (OCR)").performClick()
        val settings = Settings(app)
        assertFalse(settings.useOcr)
        assertFalse(settings.keepTechnicalTerms)
        assertEquals(emptyList<String>(), settings.glossaryTerms())
    }

    @Test
    fun aFinishedTranslationOpensSharesSavesAndStartsOver() {
        launch()
        val output = Pdfs.book(File(File(app.filesDir, "translated").apply { mkdirs() }, "libro (ES).pdf"))
        TranslationState.mutable.value = JobState.Done("libro.pdf", output, Summary(12, 340, 55, 2, 0))
        compose.onNodeWithText(
            "12 páginas · 340 bloques traducidos · 55 conservados (código, términos, números) · 2 páginas con OCR",
        ).assertExists()

        compose.onNodeWithText("Abrir").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertArrayEquals(output.readBytes(), app.contentResolver.openInputStream(view.data!!)!!.readBytes())

        compose.onNodeWithText("Compartir").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        compose.onNodeWithText("Guardar como…").performClick()
        val save = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("libro (ES).pdf", save.getStringExtra(Intent.EXTRA_TITLE))
        val chosen = File(app.cacheDir, "elegido.pdf")
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        waitForToast("PDF guardado donde elegiste")
        assertArrayEquals(output.readBytes(), chosen.readBytes())

        // With no viewer installed (this app's own filter aside), Abrir says so.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).clearIntentFilterForActivity(activity.componentName)
        compose.onNodeWithText("Abrir").performClick()
        assertEquals("No hay un lector de PDF instalado", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("Traducir otro").performClick()
        assertEquals(JobState.Idle, TranslationState.state.value)
        compose.onNodeWithText("Ningún documento seleccionado").assertExists()
    }

    @Test
    fun myTranslationsListsNewestFirstAndOpensSharesAndDeletes() {
        val dir = File(app.filesDir, "translated").apply { mkdirs() }
        Pdfs.book(File(dir, "viejo (ES).pdf")).setLastModified(System.currentTimeMillis() - 86_400_000)
        Pdfs.book(File(dir, "nuevo (ES).pdf"))
        File(dir, "notas.txt").writeText("no es un PDF")
        launch()
        menu("Mis traducciones")
        val names = compose.onAllNodes(hasText("(ES).pdf", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].single().text }
        assertEquals(listOf("nuevo (ES).pdf", "viejo (ES).pdf"), names)
        compose.onAllNodesWithText("MB", substring = true).assertCountEquals(2)

        compose.onAllNodesWithText("Abrir")[1].performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().endsWith("viejo%20(ES).pdf"))
        compose.onAllNodesWithText("Compartir")[0].performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        compose.onAllNodesWithText("Eliminar")[0].performClick()
        assertFalse(File(app.filesDir, "translated/nuevo (ES).pdf").exists())
        compose.onNodeWithText("nuevo (ES).pdf").assertDoesNotExist()
    }

    @Test
    fun theGlossaryIsEditedSavedAndRestored() {
        launch()
        compose.onNodeWithText("Editar glosario técnico…").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Nebula\n# nota\n\nexploit")
        compose.onNodeWithText("Aceptar").performClick()
        assertTrue(titleShown(Screen.Translator))
        assertEquals(listOf("Nebula", "exploit"), Settings(app).glossaryTerms())

        compose.onNodeWithText("Editar glosario técnico…").performClick()
        compose.onNodeWithText("Restaurar").performClick()
        compose.onNode(hasSetTextAction()).assert(hasText(TermProtector.DEFAULT_GLOSSARY))
        assertEquals("Nebula\n# nota\n\nexploit", Settings(app).glossary)
    }

    @Test
    fun aboutShowsItsTextsAndOpensItsLinks() {
        launch()
        menu("Acerca de")
        compose.onNodeWithText("Versión 1.0.1").assertExists()
        compose.onNodeWithText("contacto@mail.example").performScrollTo().performClick()
        assertEquals("mailto:contacto@mail.example", shadowOf(activity).nextStartedActivity.dataString)
        compose.onNodeWithText("vendor.example").performScrollTo().performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://vendor.example", web.dataString)
    }
}
