package net.ralmevan.atomgrader.omr

import kotlin.math.hypot
import kotlin.math.max

/**
 * Geometry shared by the review overlay.
 *
 * The marker radius comes from the median pitch between reference points; the line width and the
 * label size come from the radius.
 */
object ReviewGeometry {

    /** Ratio of the marker radius to the pitch between neighbouring reference points. */
    private const val RADIUS_PER_PITCH = 0.38

    /** The radius used when no usable pitch exists. */
    const val FALLBACK_RADIUS = 16.0

    /** The marker radius, from the median of each row's smallest pitch. */
    fun ringRadius(rows: List<List<Point>>): Double {
        // Each row gives at most one pitch, its smallest finite gap above 1; rows with fewer than
        // two usable points give none.
        val pitches = rows.flatMap { row ->
            row.zipWithNext { a, b -> hypot(a.x - b.x, a.y - b.y) }
                .filter { it.isFinite() && it > 1.0 }
                .minOrNull()
                ?.let { listOf(it) }
                ?: emptyList()
        }.sorted()
        // Takes the upper median on even counts, e.g. pitches 20, 30, 40, 50 pick 40, for a radius
        // of 15.2, with a floor of 9.
        return when {
            pitches.isEmpty() -> FALLBACK_RADIUS
            else -> max(9.0, pitches[pitches.size / 2] * RADIUS_PER_PITCH)
        }
    }

    /** The marker line width. */
    fun strokeWidth(radius: Double): Double = max(3.0, radius * 0.22)

    /** The size of the marker text. */
    fun labelSize(radius: Double): Double = max(16.0, radius * 1.3)
}
