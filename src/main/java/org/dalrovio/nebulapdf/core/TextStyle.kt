/*
 * Font attributes and colour of a line's text, compared by value.
 */
package org.dalrovio.nebulapdf.core

data class TextStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val mono: Boolean = false,
    val serif: Boolean = false,
    val color: Int = 0,
)
