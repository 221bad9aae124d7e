/*
 * Holds an immutable two-dimensional coordinate pair in doubles.
 */
package net.ralmevan.atomgrader.omr

data class Point(val x: Double, val y: Double)
