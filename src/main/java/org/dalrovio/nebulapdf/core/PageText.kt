package org.dalrovio.nebulapdf.core

/** Text blocks of one page, with counts of rotated and total glyphs. */
class PageText(val blocks: List<TextBlock>, val rotatedGlyphs: Int, val totalGlyphs: Int)
