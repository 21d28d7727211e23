/*
 * What the tests of the app's jobs share: the app started as Android starts it, with MainActivity
 * launched from an intent, and the PDFs that another app would hand in.
 */
package org.dalrovio.nebulapdf

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w360dp-h800dp")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var activity: MainActivity

    @Before
    fun clearProcessState() {
        // Both live as long as the process, which Robolectric keeps from one test to the next.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        TranslationState.mutable.value = JobState.Idle
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).onActivity { activity = it }
        compose.waitForIdle()
    }

    /** A PDF that another app shares, behind a content:// URI with its display name. */
    fun sharedPdf(name: String): Uri {
        val file = Pdfs.book(File(File(app.filesDir, "translated").apply { mkdirs() }, name))
        return FileProvider.getUriForFile(app, "org.dalrovio.nebulapdf.fileprovider", file)
    }

    /** Runs the main looper too, where lifecycleScope resumes after Dispatchers.IO. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    fun menu(entry: String) {
        compose.onNodeWithText("Inicio").performClick()
        compose.onNodeWithText(entry).performClick()
    }

    fun titleShown(screen: Screen) = compose.onAllNodesWithText(screen.title).fetchSemanticsNodes().size == 2
}
