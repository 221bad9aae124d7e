/*
 * Pairs the marks with the model's key and numbers the questions from 1. Returns null if the key
 * is missing or the mark count is wrong.
 */
package net.ralmevan.atomgrader.omr

object Grader {
    fun grade(exam: Exam, model: Int, marks: List<Mark>): Grade? {
        val key = exam.key(model) ?: return null
        if (marks.size != exam.questionCount) return null
        return Grade(model, marks.zip(key).mapIndexed { index, (mark, correct) ->
            GradedQuestion(index + 1, mark, correct)
        })
    }
}
