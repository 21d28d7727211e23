/*
 * Raises the loading flag around the import and stores its result. A null result shows an error
 * toast and clears any earlier pick; a success resets the translation state.
 */
package org.dalrovio.nebulapdf

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun importPickedPdf(
  context: Context,
  uri: Uri,
  loadingState: MutableState<Boolean>,
  pickedState: MutableState<Picked?>,
) {
  loadingState.value = true
  pickedState.value = importPdf(context, uri)
  loadingState.value = false
  if (pickedState.value == null) {
    Toast.makeText(context, "No se pudo abrir el archivo", Toast.LENGTH_LONG)
      .show()
  } else {
    TranslationState.reset()
  }
}
