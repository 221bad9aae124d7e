package net.ralmevan.atomgrader.omr

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object OmrRecognizer {
    const val MIN_FRAME_SIDE = 200
    /** Darkness (0 paper, 1 anchor ink) below which a bubble is blank. */
    const val BLANK_BELOW = 0.30
    /** Darkness from which a bubble counts as filled; between the two it is uncertain. */
    const val SELECTED_FROM = 0.5
    /** A code bar reads as thick (bit set) when the part only a thick bar covers has this darkness. */
    const val THICK_FROM = 0.5
    /** A bubble's interior is sampled within this fraction of its group's pitch (the median group pitch for a lone bubble). */
    const val SAMPLE_PER_PITCH = 0.25

    fun recognize(frame: GrayRaster, exam: Exam, spec: SheetSpec): ScanAnalysis? {
        if (min(frame.width, frame.height) < MIN_FRAME_SIDE || spec.corners.size != 4) return null
        val squares = findSquares(frame).sortedWith(SquareSideDescendingComparator()).take(4)
        if (squares.size < 4 || squares[3].side < squares[0].side * 0.5) return null
        // Clockwise from the one nearest the frame's top-left; the spec lists TL, TR, BR, BL.
        val middle = Point(squares.sumOf { it.center.x } / 4, squares.sumOf { it.center.y } / 4)
        val clockwise = squares.map { it.center }.sortedBy { atan2(it.y - middle.y, it.x - middle.x) }
        val start = clockwise.indices.minBy { clockwise[it].x + clockwise[it].y }
        val fiducialSize = squares.sumOf { it.side } / 4
        if (quadArea(clockwise) < 50 * fiducialSize * fiducialSize) return null
        // The sheet's turn is the one that puts the always-printed thin code bars on dark pixels.
        val candidates = (0 until 4).mapNotNull { turn ->
            val corners = List(4) { clockwise[(start + turn + it) % 4] }
            runCatching { corners to Homography(spec.corners, corners) }.getOrNull()
        }
        val (corners, mapping) = candidates.minByOrNull { (_, h) ->
            spec.codeBars.sumOf { frame.at(h.point(it.rect.center)) }
        } ?: return null
        val pitch = (listOf(spec.form, spec.grade, spec.classroom, spec.student) + spec.answers).mapNotNull(::pitch)
            .sorted().let { it.getOrNull(it.size / 2) } ?: 20.0
        val reader = Reader(frame, mapping, SAMPLE_PER_PITCH * pitch)
        reader.inkRatio = spec.corners.zip(spec.anchorSizes).map { (c, s) ->
            reader.mean(Rect(c.x - s / 4, c.y - s / 4, s / 2, s / 2)) / reader.paper(c)
        }.average()
        if (reader.inkRatio > 0.8) return null
        // A bit printed twice (the backup copy) is read from both copies' mean darkness.
        val bits = spec.codeBars.sortedWith(CodeBarBitComparator()).groupBy { it.bit }.values.map { bars ->
            bars.map { reader.darkness(thickPart(it)) }.average() >= THICK_FROM
        }
        val identity = exam.identity()
        return ScanAnalysis(
            corners = corners,
            form = reader.mark(spec.form),
            gradeMark = reader.mark(spec.grade),
            classroomMark = reader.mark(spec.classroom),
            studentNumberMarks = if (spec.student.size == 20) spec.student.chunked(10).map(reader::mark) else emptyList(),
            answers = spec.answers.map(reader::mark),
            sideCodeMatches = (0 until exam.modelCount).map { SideSheetCode.match(bits, SideSheetCode.bits(identity, it)) },
            fiducialSize = fiducialSize,
            studentInfoPoints = spec.studentInfo.let { r ->
                listOf(Point(r.x, r.y), Point(r.x + r.w, r.y), Point(r.x + r.w, r.y + r.h), Point(r.x, r.y + r.h))
            }.map(mapping::point),
            formPoints = spec.form.map(mapping::point),
            bubblePoints = spec.answers.map { row -> row.map(mapping::point) },
        )
    }

    /** Classifies one bubble group from each bubble's darkness. */
    fun classify(darkness: List<Double>): Mark {
        val filled = darkness.indices.filter { darkness[it] >= SELECTED_FROM }
        val unsure = darkness.any { it >= BLANK_BELOW && it < SELECTED_FROM }
        return when {
            filled.size > 1 -> Mark.Multiple
            unsure -> Mark.Uncertain
            filled.size == 1 -> Mark.Selected(filled[0])
            else -> Mark.Blank
        }
    }

    private class Reader(val frame: GrayRaster, val mapping: Homography, val radius: Double) {
        var inkRatio = 0.0

        /** Local paper: 75th percentile of 3x3-pixel means on a 7x7 grid spanning 20 sample radii around the point. */
        fun paper(at: Point): Double = List(49) { i ->
            val p = mapping.point(Point(at.x + (i % 7 - 3) * radius * 10 / 3, at.y + (i / 7 - 3) * radius * 10 / 3))
            (0 until 9).sumOf { frame.value(p.x.toInt() + it % 3 - 1, p.y.toInt() + it / 3 - 1) }
        }.sorted()[36] / 9.0

        /** 0 on the local paper, 1 at the anchors' ink level relative to their paper. */
        fun darkness(value: Double, at: Point): Double = paper(at).let { (1 - value / it) / (1 - inkRatio) }.coerceIn(0.0, 1.0)

        fun sample(p: Point): Int = mapping.point(p).let { frame.value(it.x.toInt(), it.y.toInt()) }

        /** Mean gray over a 4x4 grid in the rect's central part. */
        fun mean(r: Rect): Double = (0 until 16).sumOf { i ->
            sample(Point(r.x + r.w * (0.3125 + i % 4 * 0.125), r.y + r.h * (0.3125 + i / 4 * 0.125)))
        } / 16.0

        fun darkness(r: Rect): Double = darkness(mean(r), r.center)

        fun mark(points: List<Point>): Mark {
            val r = pitch(points)?.times(SAMPLE_PER_PITCH) ?: radius
            return classify(points.map { c ->
                val samples = (0 until 49).map { Point(c.x + (it % 7 - 3) * r / 3, c.y + (it / 7 - 3) * r / 3) }
                    .filter { hypot(it.x - c.x, it.y - c.y) <= r * 1.001 }
                darkness(samples.sumOf(::sample).toDouble() / samples.size, c)
            })
        }
    }

    /** The smallest distance between two bubbles of a group, null for fewer than two. */
    private fun pitch(group: List<Point>): Double? =
        group.flatMapIndexed { i, a -> group.drop(i + 1).map { hypot(it.x - a.x, it.y - a.y) } }.minOrNull()

    /** The largest strip of thickRect lying outside rect: the part only a set bit prints. */
    private fun thickPart(bar: CodeBar): Rect {
        val t = bar.thickRect
        val r = bar.rect
        return listOf(
            Rect(t.x, t.y, r.x - t.x, t.h),
            Rect(r.x + r.w, t.y, t.x + t.w - r.x - r.w, t.h),
            Rect(t.x, t.y, t.w, r.y - t.y),
            Rect(t.x, r.y + r.h, t.w, t.y + t.h - r.y - r.h),
        ).maxBy { max(it.w, 0.0) * max(it.h, 0.0) }
    }

    private fun GrayRaster.at(p: Point): Int = value(p.x.toInt(), p.y.toInt())

    private fun quadArea(q: List<Point>): Double =
        abs(q.indices.sumOf { q[it].x * q[(it + 1) % 4].y - q[(it + 1) % 4].x * q[it].y }) / 2

    /**
     * Dark blobs of a block-averaged, Otsu-thresholded copy that are solid squares at any rotation:
     * isotropic second moments and area / (farthest pixel distance)^2 near 2 (a disc gives pi).
     */
    private fun findSquares(frame: GrayRaster): List<Square> {
        val step = max(1, min(frame.width, frame.height) / 600)
        val w = frame.width / step
        val h = frame.height / step
        val small = IntArray(w * h) { i ->
            var sum = 0
            for (dy in 0 until step) for (dx in 0 until step) sum += frame.value((i % w) * step + dx, (i / w) * step + dy)
            sum / (step * step)
        }
        val threshold = otsu(small)
        val seen = BooleanArray(w * h)
        val queue = IntArray(w * h)
        val squares = mutableListOf<Square>()
        for (seed in small.indices) {
            if (seen[seed] || small[seed] > threshold) continue
            seen[seed] = true
            queue[0] = seed
            var count = 1
            var head = 0
            var border = false
            var sx = 0.0
            var sy = 0.0
            while (head < count) {
                val p = queue[head++]
                val x = p % w
                val y = p / w
                sx += x
                sy += y
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) border = true
                for (n in intArrayOf(if (x > 0) p - 1 else -1, if (x < w - 1) p + 1 else -1, p - w, p + w)) {
                    if (n >= 0 && n < small.size && !seen[n] && small[n] <= threshold) {
                        seen[n] = true
                        queue[count++] = n
                    }
                }
            }
            if (border || count < 16) continue
            val cx = sx / count
            val cy = sy / count
            var xx = 0.0
            var yy = 0.0
            var xy = 0.0
            var far = 0.0
            for (i in 0 until count) {
                val dx = queue[i] % w - cx
                val dy = queue[i] / w - cy
                xx += dx * dx
                yy += dy * dy
                xy += dx * dy
                far = max(far, dx * dx + dy * dy)
            }
            val spread = sqrt((xx - yy) * (xx - yy) + 4 * xy * xy)
            val isotropy = (xx + yy + spread) / (xx + yy - spread).coerceAtLeast(1e-9)
            val fill = count / ((sqrt(far) + 0.5) * (sqrt(far) + 0.5))
            if (isotropy > 1.5 || fill < 1.6 || fill > 2.5) continue
            squares += Square(Point((cx + 0.5) * step, (cy + 0.5) * step), sqrt(count.toDouble()) * step)
        }
        return squares
    }

    private fun otsu(values: IntArray): Int {
        val histogram = IntArray(256)
        values.forEach { histogram[it]++ }
        val total = values.size.toDouble()
        val sumAll = (0 until 256).sumOf { it.toDouble() * histogram[it] }
        var below = 0.0
        var sumBelow = 0.0
        var best = 0.0
        var threshold = 127
        for (t in 0 until 256) {
            below += histogram[t]
            sumBelow += t.toDouble() * histogram[t]
            if (below == 0.0 || below == total) continue
            val between = below * (total - below) * (sumBelow / below - (sumAll - sumBelow) / (total - below)).let { it * it }
            if (between > best) {
                best = between
                threshold = t
            }
        }
        return threshold
    }
}
