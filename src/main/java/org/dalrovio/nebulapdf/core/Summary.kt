package org.dalrovio.nebulapdf.core

/** Per-document result metrics. */
data class Summary(
    val pages: Int,
    val translatedBlocks: Int,
    val keptBlocks: Int,
    val ocrPages: Int,
    val skippedPages: Int,
)
