/*
 * Suspending contract that translates one block or line, possibly returning null.
 */
package org.dalrovio.nebulapdf.core

/**
 * Translates a short text string (a block or line).
 */
interface TextTranslator {
    suspend fun translate(text: String): String?
}
