/*
 * Draws one taskbar button labelled with the current screen's title.
 */
package org.dalrovio.nebulapdf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.dalrovio.nebulapdf.ui.XpTaskButton

class NebulaDesktopTaskbarItem(
  private val screenState: MutableState<Screen>,
  private val startOpen: MutableState<Boolean>,
) {

  @Composable
  operator fun RowScope.invoke() {
    val currentScreen = screenState.value
    // Always shown as selected, and a click only closes the start menu by clearing startOpen; it
    // never changes screens.
    XpTaskButton(
      label = currentScreen.title,
      active = true,
      onClick = { startOpen.value = false },
    )
  }
}
