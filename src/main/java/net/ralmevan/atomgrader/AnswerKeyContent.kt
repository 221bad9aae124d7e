package net.ralmevan.atomgrader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.fasterxml.jackson.databind.node.ObjectNode

@Composable
    fun AnswerKeyContent(alphabet: List<String>, index: Int, activity: ExamEditorActivity, exam: ObjectNode, questionCount: Int, choiceCount: Int, keys: List<List<Int>>, saving: MutableState<Boolean>, answers: MutableState<List<Int>>) {
    AtomBackdrop {
    // The title reads alphabet[index], so index must be a valid position in alphabet. The list
    // shows header, options, one row per question (n from 0 until questionCount), then the footer.
    AtomList(stringResource(R.string.atom_form, alphabet[index]), { answerKeyAction(activity) }) { item { answerKeyHeader(activity, exam, index, saving) }; item { answerKeyOptions(activity, questionCount, choiceCount, answers, saving) }; items(questionCount) { n -> answerKeyRow(choiceCount, answers, saving, alphabet, n) }; item { answerKeyFooter(keys, index, exam, activity, answers, saving) } }
    }
}
