/*
 * Holds a box as corner x, y plus width and height, and derives its center.
 */
package net.ralmevan.atomgrader.omr

data class Rect(val x: Double, val y: Double, val w: Double, val h: Double) {
    val center: Point get() = Point(x + w / 2, y + h / 2)
}
