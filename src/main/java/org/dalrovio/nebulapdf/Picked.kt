/*
 * Holds a picked document's path together with its display name.
 */
package org.dalrovio.nebulapdf

data class Picked(val path: String, val name: String)
