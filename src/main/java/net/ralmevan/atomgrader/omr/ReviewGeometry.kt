package net.ralmevan.atomgrader.omr

import kotlin.math.hypot
import kotlin.math.max

/**
 * 검수 오버레이 공통 기하식.
 *
 * 마커 반경은 기준점 pitch 의 중앙값에서, 선 두께와 글씨 크기는 반경에서
 * 결정된다.
 */
object ReviewGeometry {

    /** 이웃한 기준점 사이 pitch 에서 마커 반경을 구하는 비율. */
    private const val RADIUS_PER_PITCH = 0.38

    /** 쓸 만한 pitch 가 하나도 없을 때의 대체 반경. */
    const val FALLBACK_RADIUS = 16.0

    /** 각 행의 최소 pitch 들의 중앙값에서 마커 반경을 구한다. */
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

    /** 마커 선 두께. */
    fun strokeWidth(radius: Double): Double = max(3.0, radius * 0.22)

    /** 마커 안의 글씨 크기. */
    fun labelSize(radius: Double): Double = max(16.0, radius * 1.3)
}
