package org.dalrovio.nebulapdf.core

/** A block paired with what to draw for it. */
class PlacedBlock(val source: TextBlock, val translated: String?, val cover: Boolean)
