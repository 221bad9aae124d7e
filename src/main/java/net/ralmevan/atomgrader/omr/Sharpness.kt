/*
 * Scores focus by the variance of a four-neighbour Laplacian, sampled on every other row and
 * column over the corners' bounding box; sharper edges give larger values.
 */
package net.ralmevan.atomgrader.omr

import kotlin.math.max
import kotlin.math.min

/** The variance of the Laplacian response over the area the four corners enclose. */
fun sharpness(raster: GrayRaster, corners: List<Point>): Double {
    if (corners.size != 4) return 0.0
    // Clamped one pixel inside the raster so the neighbour reads at ±1 stay in range.
    val left = max(1, corners.minOf { it.x }.toInt())
    val right = min(raster.width - 2, corners.maxOf { it.x }.toInt())
    val top = max(1, corners.minOf { it.y }.toInt())
    val bottom = min(raster.height - 2, corners.maxOf { it.y }.toInt())
    // Boxes four pixels wide or tall or less return 0.0.
    if (right <= left + 4 || bottom <= top + 4) return 0.0

    var sum = 0.0
    var squared = 0.0
    var count = 0
    var y = top
    while (y <= bottom) {
        var x = left
        while (x <= right) {
            val localSharpness =
                raster.value(x - 1, y) + raster.value(x + 1, y) +
                    raster.value(x, y - 1) + raster.value(x, y + 1) -
                    4 * raster.value(x, y)
            sum += localSharpness
            squared += localSharpness * localSharpness
            count++
            x += 2
        }
        y += 2
    }
    if (count == 0) return 0.0
    val mean = sum / count
    // For example, samples 2 and −2 give 4 − 0 = 4.
    return squared / count - mean * mean
}
