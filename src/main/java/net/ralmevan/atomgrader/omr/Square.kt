package net.ralmevan.atomgrader.omr

/**
 * Visible only in this file; equality compares both center and side.
 */
data class Square(val center: Point, val side: Double)
