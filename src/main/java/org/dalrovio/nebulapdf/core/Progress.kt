/*
 * Reports the current page, the total page count, and a status message.
 */
package org.dalrovio.nebulapdf.core

data class Progress(val page: Int, val totalPages: Int, val message: String)
