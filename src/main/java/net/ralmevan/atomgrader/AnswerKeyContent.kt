/*
 * Draws the answer-key editor for one exam form and saves it. AnswerKeyContent stacks a header
 * with the scan entry, a paste option, one row of choice circles per question and a save footer,
 * all sharing the answers and saving states. Tapping a circle or pasting replaces answers. Saving
 * merges answers into keys at index and commits a copy of the exam. While saving is set, scan,
 * paste, choice taps and repeated saves are ignored.
 */
package net.ralmevan.atomgrader

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlinx.coroutines.launch
import net.ralmevan.atomgrader.omr.AnswerKeys

@Composable
fun AnswerKeyContent(alphabet: List<String>, index: Int, activity: ExamEditorActivity, exam: ObjectNode, questionCount: Int, choiceCount: Int, keys: List<List<Int>>, saving: MutableState<Boolean>, answers: MutableState<List<Int>>) {
    AtomBackdrop {
        // The list title names the form by its letter, alphabet[index]; items run header, options,
        // questionCount question rows numbered from 0, then the footer.
        AtomList(stringResource(R.string.atom_form, alphabet[index]), { answerKeyAction(activity) }) { item { answerKeyHeader(activity, exam, index, saving) }; item { answerKeyOptions(activity, questionCount, choiceCount, answers, saving) }; items(questionCount) { n -> answerKeyRow(choiceCount, answers, saving, alphabet, n) }; item { answerKeyFooter(keys, index, exam, activity, answers, saving) } }
    }
}

@Composable
fun answerKeyHeader(activity: ExamEditorActivity, exam: ObjectNode, index: Int, saving: MutableState<Boolean>) {
    AtomSection(examName(exam)) {
        // Scanning opens CameraActivity through activity.scanKey with the exam id, the editor's
        // accountId extra and this form's index; taps are ignored while saving.
        AtomRow(stringResource(R.string.atom_scan_key), stringResource(R.string.atom_scan_key_help), symbol = AtomSymbol.Scan, tint = AtomTint, onClick = {
            if (!saving.value) activity.scanKey.launch(Intent(activity, CameraActivity::class.java).putExtra("examId", exam.path("id").asText())
                .putExtra("accountId", activity.intent.getStringExtra("accountId")).putExtra("keyIndex", index))
        })
    }
}

@Composable
fun answerKeyOptions(activity: ExamEditorActivity, questionCount: Int, choiceCount: Int, answers: MutableState<List<Int>>, saving: MutableState<Boolean>) {
    AtomSection(stringResource(R.string.atom_answer_keys)) {
        // The paste asks for every form of the exam (the dialog applies complete keys only); this form's line fills the grid.
        AtomRow(stringResource(R.string.smart_paste), symbol = AtomSymbol.Document, tint = AtomTint, onClick = {
            val examId = activity.intent.getStringExtra("examId")
            val forms = activity.store.exams().first { it.path("id").asText().equals(examId, true) }.path("modelCount").asInt()
            if (!saving.value) SmartPasteDialog.show(activity, questionCount, choiceCount, forms) { text ->
                answers.value = AnswerKeys.parse(text, forms, questionCount, choiceCount)[activity.intent.getIntExtra("keyIndex", 0)].map { it ?: -1 }
            }
        })
    }
}

// answers holds a choice index per question, -1 while unanswered.
@Composable
fun answerKeyRow(choiceCount: Int, answers: MutableState<List<Int>>, saving: MutableState<Boolean>, alphabet: List<String>, n: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text(stringResource(R.string.atom_question, n + 1), color = Color.White, fontSize = 17.sp, modifier = Modifier.weight(1f))
        repeat(choiceCount) { c ->
            val picked = answers.value.getOrNull(n) == c
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.size(44.dp).clip(CircleShape).background(if (picked) AtomTint else Color(0xFF2C2C2E))
                    .clickable(enabled = !saving.value) { answers.value = answers.value.toMutableList().also { it[n] = c } },
            ) {
                Text(alphabet[c], color = if (picked) Color.Black else Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
fun answerKeyFooter(keys: List<List<Int>>, index: Int, exam: ObjectNode, activity: ExamEditorActivity, answers: MutableState<List<Int>>, saving: MutableState<Boolean>) {
    AtomAction(stringResource(R.string.email_save), AtomSymbol.Add, onClick = {
        if (!saving.value) {
            // Set before the copy is built so that later taps on save, scan, paste or choices are
            // ignored while the commit runs; commitExam receives the same state.
            saving.value = true
            val now = System.currentTimeMillis()
            // Unanswered questions are stored as null, as the editor's reshapedKeys reads them.
            val grid = keys.mapIndexed { i, key -> (if (i == index) answers.value else key).map { v -> v.takeIf { it >= 0 } } }
            // deepCopy leaves the shown exam untouched; modifiedAt is now in seconds minus a fixed
            // 978307200, so now = 978307201500 ms stores 1.5.
            val node = exam.deepCopy().put("modifiedAt", now / 1000.0 - 978307200)
            node.set<ObjectNode>("answerKeys", activity.mapper.valueToTree(grid))
            activity.lifecycleScope.launch { commitExam(activity, activity, node, exam.path("id").asText(), now, saving) }
        }
    })
}

/**
 * Ends the editor by finishing the activity; AtomList receives it as its action.
 */
fun answerKeyAction(activity: ExamEditorActivity) = ExamEditorFinishAction(activity)()
