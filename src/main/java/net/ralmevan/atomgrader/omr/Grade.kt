/*
 * Scores a sheet from its question marks. A manual adjustment shifts the correct count within
 * 0..total, so 18 detected with +3 out of 20 gives 20.
 */
package net.ralmevan.atomgrader.omr

import kotlin.ranges.coerceIn

data class Grade(
    val modelIndex: Int,
    val questions: List<GradedQuestion>,
    var manualAdjustment: Int = 0,
    var reviewApproved: Boolean = false
) {
    val detectedCorrect: Int get() = questions.count { it.isCorrect }
    val total: Int get() = questions.size
    val correct: Int get() = (detectedCorrect + manualAdjustment).coerceIn(0, total)
    val needsReview: Boolean
        get() = !reviewApproved &&
            questions.any { it.mark == Mark.Uncertain || it.mark == Mark.Multiple }
    /**
     * Encodes the model and each mark's state, so two frames that read the same produce the same
     * string.
     */
    val fingerprint: String
        get() = "$modelIndex:" + questions.joinToString(",") { it.mark.stateCode }
}
