/*
 * Builds the file row of the translator screen. A field shows the load status or the picked file's
 * name, and a browse button opens the document picker limited to PDFs; the picked file arrives
 * through the launcher's own result callback.
 */
package org.dalrovio.nebulapdf

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import org.dalrovio.nebulapdf.ui.XpButton
import org.dalrovio.nebulapdf.ui.XpField

class TranslatorScreenContent(
  private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
  private val running: Boolean,
  private val loadingState: MutableState<Boolean>,
  private val pickedState: MutableState<Picked?>,
) {

  @Composable
  operator fun ColumnScope.invoke() {
    val picked = pickedState.value
    val loading = loadingState.value
    XpField(
      text = when {
        loading -> "Cargando…"
        picked != null -> picked.name
        else -> "Ningún archivo seleccionado"
      },
      modifier = Modifier.fillMaxWidth(),
    )
    // Disabled while a job runs or a file loads, so picks cannot overlap.
    XpButton(
      label = "Examinar…",
      onClick = { picker.launch(arrayOf("application/pdf")) },
      enabled = !running && !loading,
    )
  }
}
