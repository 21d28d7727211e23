/*
 * Keeps translation options in the private preferences file nebula; getters read storage each time
 * and setters write through apply, so nothing is cached here. Turning off keepTechnicalTerms makes
 * glossaryTerms return an empty list whatever glossary is saved.
 */
package org.dalrovio.nebulapdf

import android.content.Context
import org.dalrovio.nebulapdf.core.TermProtector

/**
 * Ajustes de Nebula PDF guardados en SharedPreferences.
 *
 * Se agrupan aquí las opciones que afectan a la traducción (glosario, OCR,
 * protección de términos).
 */
class Settings(context: Context) {
  private val prefs = context.getSharedPreferences("nebula", Context.MODE_PRIVATE)

  /**
   * Falls back to TermProtector.DEFAULT_GLOSSARY only while nothing is stored; a saved empty
   * string stays empty.
   */
  var glossary: String
    get() = prefs.getString("glossary", null) ?: TermProtector.DEFAULT_GLOSSARY
    set(value) { prefs.edit().putString("glossary", value).apply() }

  var keepTechnicalTerms: Boolean
    get() = prefs.getBoolean("keepTerms", true)
    set(value) { prefs.edit().putBoolean("keepTerms", value).apply() }

  var useOcr: Boolean
    get() = prefs.getBoolean("ocr", true)
    set(value) { prefs.edit().putBoolean("ocr", value).apply() }

  /** Términos del glosario, sin líneas vacías ni comentarios (#). */
  fun glossaryTerms(): List<String> =
    if (!keepTechnicalTerms) emptyList()
    else glossary.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
}
