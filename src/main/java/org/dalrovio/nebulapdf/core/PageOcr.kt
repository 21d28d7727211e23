/*
 * Asynchronously recognizes text lines on one page, given the page's dimensions.
 */
package org.dalrovio.nebulapdf.core

/**
 * Text recognizer for a page, returning the recognized text lines.
 */
interface PageOcr {
    suspend fun recognize(pageIndex: Int, pageWidth: Float, pageHeight: Float): List<TextLine>
}
