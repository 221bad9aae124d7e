/*
 * A question counts as correct only when its selected index equals the key.
 */
package net.ralmevan.atomgrader.omr

data class GradedQuestion(
    val number: Int,
    val mark: Mark,
    val correct: Int
) {
    val isCorrect: Boolean get() = mark.selectedIndex == correct
}
