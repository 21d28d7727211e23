/*
 * Shows one screen composable in the column, chosen from the shared screen state. The translator
 * screen and the glossary's back action write to that state, so changing it recomposes this
 * content onto the new screen.
 */
package org.dalrovio.nebulapdf

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class NebulaDesktopScreenContent(
  private val settings: Settings,
  private val incoming: MutableState<Picked?>,
  private val screenState: MutableState<Screen>,
) {

  @Composable
  operator fun ColumnScope.invoke() {
    when (screenState.value) {
      Screen.Translator -> TranslatorScreen(
        settings = settings,
        incoming = incoming,
        navigate = { screenState.value = it },
      )
      Screen.Library -> LibraryScreen()
      // Back always goes to the translator, whichever screen came before.
      Screen.Glossary -> GlossaryScreen(
        settings = settings,
        onDone = { screenState.value = Screen.Translator },
      )
      Screen.About -> AboutScreen()
    }
  }
}
