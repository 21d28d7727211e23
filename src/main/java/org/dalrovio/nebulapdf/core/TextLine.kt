package org.dalrovio.nebulapdf.core

/** A positioned text line. */
class TextLine(
    val text: String,
    val x0: Float,
    val x1: Float,
    val baseline: Float,
    val fontSize: Float,
    val style: TextStyle,
    /** true for lines read by OCR from pixels rather than from the text layer. */
    val invisible: Boolean,
)
