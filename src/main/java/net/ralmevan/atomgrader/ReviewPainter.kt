package net.ralmevan.atomgrader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import net.ralmevan.atomgrader.omr.Exam
import net.ralmevan.atomgrader.omr.Grade
import net.ralmevan.atomgrader.omr.Mark
import net.ralmevan.atomgrader.omr.Point
import net.ralmevan.atomgrader.omr.ReviewGeometry
import net.ralmevan.atomgrader.omr.ScanAnalysis
import kotlin.math.roundToInt

object ReviewPainter {
    private val CORRECT = Color.rgb(22, 163, 74)
    private val WRONG = Color.rgb(220, 38, 38)
    private val UNREAD = Color.rgb(234, 140, 0)

    /**
     * Green ring on a correct answer; a wrong one gets a red ring on the chosen bubble and a green
     * one on the key's; a blank, multiple or uncertain one an orange ring on the key's bubble.
     * The score is written after the last form bubble.
     */
    fun render(bitmap: Bitmap, analysis: ScanAnalysis, grade: Grade, exam: Exam): Bitmap {
        val output = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(output)
        val radius = ReviewGeometry.ringRadius(analysis.bubblePoints).toFloat()
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = ReviewGeometry.strokeWidth(radius.toDouble()).toFloat()
        }
        fun circle(point: Point?, color: Int) {
            point ?: return
            ring.color = color
            canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), radius, ring)
        }
        grade.questions.forEachIndexed { index, question ->
            val row = analysis.bubblePoints.getOrNull(index) ?: return@forEachIndexed
            when (val mark = question.mark) {
                is Mark.Selected -> {
                    circle(row.getOrNull(mark.index), if (question.isCorrect) CORRECT else WRONG)
                    if (!question.isCorrect) circle(row.getOrNull(question.correct), CORRECT)
                }
                else -> circle(row.getOrNull(question.correct), UNREAD)
            }
        }
        analysis.formPoints.lastOrNull()?.let { point ->
            canvas.drawText(
                "${grade.correct}/${exam.questionCount}",
                point.x.toFloat() + radius * 2,
                point.y.toFloat() + radius / 2,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = if (grade.needsReview) UNREAD else CORRECT
                    textSize = ReviewGeometry.labelSize(radius.toDouble()).toFloat()
                },
            )
        }
        return output
    }

    /** The bounding box of the four student-information corners, or null when it lies off the bitmap or is empty. */
    fun cropStudentInfo(bitmap: Bitmap, points: List<Point>): Bitmap? {
        if (points.size != 4 || points.any { !it.x.isFinite() || !it.y.isFinite() }) return null
        val left = points.minOf { it.x }.roundToInt().coerceIn(0, bitmap.width)
        val top = points.minOf { it.y }.roundToInt().coerceIn(0, bitmap.height)
        val right = points.maxOf { it.x }.roundToInt().coerceIn(0, bitmap.width)
        val bottom = points.maxOf { it.y }.roundToInt().coerceIn(0, bitmap.height)
        if (right - left < 2 || bottom - top < 2) return null
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }
}
