/*
 * Holds a code bar's bit, orientation string, and its rect and thickRect.
 */
package net.ralmevan.atomgrader.omr

data class CodeBar(
    val bit: Int,
    val orientation: String,
    val rect: Rect,
    val thickRect: Rect,
)
