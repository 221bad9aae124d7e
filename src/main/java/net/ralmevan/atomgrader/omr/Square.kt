package net.ralmevan.atomgrader.omr

/**
 * Equality compares both center and side.
 */
data class Square(val center: Point, val side: Double)
