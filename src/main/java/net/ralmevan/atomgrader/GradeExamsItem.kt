/*
 * Renders a section listing a folder's exams as rows, each showing the exam's name, a structure
 * summary and a keys-ready marker. Each exam is a JSON node read through path lookups, so a
 * missing count field reads as 0 and the summary is left out. Tapping a row passes that exam's
 * node to onExam.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.fasterxml.jackson.databind.JsonNode

internal class GradeExamsItem(
    private val folder: GradeFolder,
    private val onExam: (JsonNode) -> Unit,
) {

    @Composable
    operator fun invoke(
        items: LazyItemScope,
    ) {
        AtomSection(
            title = stringResource(R.string.atom_exams),
        ) {
            folder.exams.forEachIndexed { examIndex, exam ->
                if (examIndex > 0) {
                    AtomDivider()
                }
                val modelCount = exam.path("modelCount").asInt()
                val questionCount = exam.path("questionCount").asInt()
                val choiceCount = exam.path("choicesPerQuestion").asInt()
                // The summary is built only when all three counts are positive; otherwise the
                // subtitle is null.
                val structure = if (
                    questionCount > 0 &&
                    choiceCount > 0 &&
                    modelCount > 0
                ) {
                    stringResource(
                        R.string.atom_exam_structure,
                        questionCount,
                        choiceCount,
                        modelCount,
                    )
                } else {
                    null
                }
                // Example: with modelCount 2, questionCount 3 and choiceCount 4, this needs two
                // arrays of three ints, each from 0 to 3; a missing answerKeys node has size 0 and
                // fails.
                val answerKeys = exam.path("answerKeys")
                // Keys are ready when every model has a valid choice index for each question
                val keysReady = modelCount > 0 &&
                    answerKeys.size() == modelCount &&
                    answerKeys.all { modelKey ->
                        modelKey.size() == questionCount &&
                            modelKey.all { choice ->
                                choice.isInt &&
                                    choice.asInt() in 0 until choiceCount
                            }
                    }
                AtomRow(
                    title = examName(exam),
                    subtitle = structure,
                    trailing = if (keysReady) {
                        stringResource(R.string.atom_keys_ready)
                    } else {
                        null
                    },
                    onClick = { onExam(exam) },
                )
            }
        }
    }
}
