/*
 * Defines the app's fixed set of screens, each carrying the title shown for it.
 */
package org.dalrovio.nebulapdf

/** Pantallas principales (navegación sencilla de la app). */
enum class Screen(val title: String) {
  Translator("Nebula PDF - Traductor"),
  Library("Mis traducciones"),
  Glossary("Glosario técnico"),
  About("Acerca de Nebula PDF"),
}
