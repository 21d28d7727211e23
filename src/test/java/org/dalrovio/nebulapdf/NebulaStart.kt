/*
 * The start: runs the app under Robolectric as Android would (NebulaApp, then MainActivity), with
 * the PDF named by -Dpdf handed in as a VIEW intent the way another app hands one in; lets it
 * settle, prints the texts that the screen shows and saves a screenshot to target/nebula.png.
 *   mvn test -Dtest=NebulaStart [-Dpdf=/path/to/book.pdf]
 */
package org.dalrovio.nebulapdf

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class NebulaStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("pdf")?.takeIf { it.isNotBlank() }?.let {
            intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(it).absoluteFile), "application/pdf")
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForIdle()
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
            it.onActivity { activity ->
                val view = activity.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                val png = File("target/nebula.png")
                png.outputStream().use { out -> shot.compress(Bitmap.CompressFormat.PNG, 100, out) }
                println("Screenshot: ${png.absolutePath}")
            }
        }
    }
}
