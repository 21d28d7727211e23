/*
 * Copies a finished job's output file to the URI the user chose, on the IO dispatcher, then shows
 * a toast saying whether it was saved.
 */
package org.dalrovio.nebulapdf

import android.content.Context
import android.net.Uri
import android.widget.Toast

import java.io.FileInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePdfAndToast(
  context: Context,
  uri: Uri,
  done: JobState.Done,
) {
  val saved = withContext(Dispatchers.IO) {
    // Any exception, including the one thrown when the resolver gives a null stream, counts as a
    // failed save instead of propagating.
    runCatching {
      context.contentResolver.openOutputStream(uri)!!.use { stream ->
        FileInputStream(done.output).use { input ->
          input.copyTo(stream)
        }
      }
    }.isSuccess
  }
  Toast.makeText(
    context,
    if (saved) "PDF guardado" else "No se pudo guardar",
    Toast.LENGTH_SHORT,
  ).show()
}
