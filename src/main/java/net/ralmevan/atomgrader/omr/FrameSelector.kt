/*
 * Turns a stream of camera frames into one accepted result per sheet. observe() checks the form,
 * sheet identity, grade level and whether every answer was read with certainty, then returns the
 * sharpest recent frame that reads the same as the current one. After an acceptance it refuses
 * frames until missing() has been called three times in a row, which also clears the history. Any
 * observed frame resets that count to zero. rejection keeps the reason for the latest refusal, or
 * null.
 */
package net.ralmevan.atomgrader.omr

class FrameSelector<T> {
    private val recent = ArrayDeque<FrameCandidate<T>>()
    private var missingFrames = 0
    private var waitingForRemoval = false
    var rejection: FrameRejection? = null
        private set

    fun missing() {
        missingFrames += 1
        if (missingFrames >= 3) {
            recent.clear()
            waitingForRemoval = false
        }
    }

    fun observe(frame: FrameCandidate<T>, exam: Exam): AcceptedFrame<T>? {
        missingFrames = 0
        rejection = null
        if (waitingForRemoval) return reject(FrameRejection.WaitingForRemoval)

        recent.addLast(frame)
        // Keeps only the three newest frames, including the current one.
        while (recent.size > 3) recent.removeFirst()

        val analysis = frame.analysis
        val value = analysis.form.selectedIndex
        // The model must be a valid index: with modelCount 2 only 0 or 1 pass, while null or 2
        // rejects as Form.
        val model = if (value != null && value in 0 until exam.modelCount) value else return reject(FrameRejection.Form)
        if (exam.requiresSheetIdentity) {
            analysis.sideCodeMatches.getOrNull(model)
                ?.takeIf { it.isAccepted } ?: return reject(FrameRejection.SheetIdentity)
        }
        // The grade mark index counts from zero, so index 2 is compared with gradeLevel 3; with no
        // grade mark the check is skipped.
        val selectedGrade = analysis.gradeMark.selectedIndex?.plus(1)
        selectedGrade?.takeIf { it != exam.gradeLevel }?.let { return reject(FrameRejection.Grade) }

        // A null grade returns null while rejection stays cleared.
        val grade = Grader.grade(exam, model, analysis.answers) ?: return null
        if (grade.questions.any { it.mark == Mark.Uncertain }) return reject(FrameRejection.Blurry)
        // A frame counts as a sample only if it has the same answer fingerprint and the same
        // classroom, student number and grade marks as the current frame.
        val samples = recent.filter { candidate ->
            val candidateModel = candidate.analysis.form.selectedIndex ?: return@filter false
            val candidateGrade = Grader.grade(exam, candidateModel, candidate.analysis.answers)
            candidateGrade?.fingerprint == grade.fingerprint &&
                candidate.analysis.classroomMark == analysis.classroomMark &&
                candidate.analysis.studentNumberMarks == analysis.studentNumberMarks &&
                candidate.analysis.gradeMark == analysis.gradeMark
        }
        // The grade comes from the current frame, but the analysis and source come from the
        // sharpest agreeing frame.
        val best = samples.maxByOrNull { it.sharpness } ?: frame
        waitingForRemoval = true
        recent.clear()
        return AcceptedFrame(grade, best.analysis, best.source)
    }

    private fun reject(reason: FrameRejection): AcceptedFrame<T>? {
        rejection = reason
        return null
    }
}
