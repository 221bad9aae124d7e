/*
 * Shows the review screen for one graded paper in a Compose column: the score heading, the
 * student's identity and name image, a student details editor, the score adjustment with an
 * approval switch, a switch between the original and annotated picture, any error message, and a
 * save button. PaperReviewContent takes state holders from its caller and reads them during
 * composition, so edits recompose the screen. On save, saveStudent checks the typed student
 * number, writes the edited fields into a copy of the record, and passes that copy to
 * saveReviewRecord on the activity's lifecycle scope.
 */
package net.ralmevan.atomgrader

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlinx.coroutines.launch
import net.ralmevan.atomgrader.client.LocalData

/**
 * The adjustment is an offset added to the detected count, and the two buttons keep detected plus
 * adjustment within 0..total. For example, with detected 7 and total 10 the adjustment can range
 * from -7 to 3.
 */
@Composable
internal fun ColumnScope.ScoreReview(
    adjustment: MutableIntState,
    detected: Int,
    total: Int,
    approved: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.ui_65e06fc79219), modifier = Modifier.weight(1f))
        TextButton(
            onClick = { adjustment.intValue -= 1 },
            // The adjusted count may not go below 0.
            enabled = adjustment.intValue > -detected) { Text("-") }
        Text(adjustment.intValue.toString())
        TextButton(
            onClick = { adjustment.intValue += 1 },
            // The adjusted count may not exceed the total.
            enabled = adjustment.intValue < total - detected) { Text("+") }
    }

    AtomDivider()

    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.ui_ffcd2c296ee8), modifier = Modifier.weight(1f))
        Switch(checked = approved.value, onCheckedChange = { approved.value = it })
    }
}

/**
 * Every state holder is owned by the caller. invoke reads them to draw the screen, and saveStudent
 * reads their current values only when the button is pressed.
 */
internal class PaperReviewContent(
    private val score: Int,
    private val total: Int,
    private val form: String,
    private val numberState: MutableState<String>,
    private val record: ObjectNode,
    private val gradeLevelState: MutableIntState,
    private val classroomState: MutableIntState,
    private val nameState: MutableState<String>,
    private val adjustmentState: MutableIntState,
    private val approvedState: MutableState<Boolean>,
    private val activity: ReviewActivity,
    private val store: LocalData,
    private val nameImageState: State<Bitmap?>,
    private val editingStudentState: MutableState<Boolean>,
    private val maxGrade: Int,
    private val matches: List<JsonNode>,
    private val detected: Int,
    private val originalState: MutableState<Boolean>,
    private val pictureState: State<Bitmap?>,
    private val messageState: MutableState<Int?>,
    private val savingState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        Text(stringResource(R.string.atom_review_score, score, total, form), fontSize = 21.sp, fontWeight = FontWeight.Bold)
        // The identity line appears only if the name or the number is non-blank, and blank parts
        // are dropped before joining. For example, name "Ana" with an empty number shows just
        // "Ana", with no separator.
        if (nameState.value.isNotBlank() || numberState.value.isNotBlank()) {
            val identity = listOf(
                nameState.value,
                numberState.value,
            ).filter(String::isNotBlank).joinToString(" · ")
            Text(identity, fontSize = 17.sp)
        }
        nameImageState.value?.let { image ->
            Image(
                image.asImageBitmap(),
                stringResource(R.string.atom_student_name),
                Modifier.fillMaxWidth().heightIn(max = 100.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.FillWidth,
            )
        }
        AtomSection(stringResource(R.string.atom_student_details)) {
            // StudentDetails edits the same number, name, grade level and classroom holders that
            // saveStudent later reads, so changes made there reach the saved record.
            with(StudentDetails(
                editingStudentState,
                maxGrade,
                gradeLevelState,
                classroomState,
                matches,
                numberState,
                nameState,
            )) { invoke() }
        }
        AtomSection(stringResource(R.string.atom_score_review)) {
            ScoreReview(
                adjustmentState,
                detected,
                total,
                approvedState,
            )
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.atom_review_original), Modifier.weight(1f))
            Switch(originalState.value, onCheckedChange = { originalState.value = it })
        }
        pictureState.value?.let { image ->
            Image(
                image.asImageBitmap(),
                stringResource(R.string.ui_98a2a2653a8a),
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.FillWidth,
            )
        }
        if (!originalState.value) Text(stringResource(R.string.atom_review_legend), fontSize = 13.sp)
        messageState.value?.let {
            Text(
                stringResource(it),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The keys are the state holders themselves rather than their values, so the same lambda
        // survives recompositions and still sees the latest values when clicked.
        val save = remember(
            numberState,
            record,
            gradeLevelState,
            classroomState,
            nameState,
            adjustmentState,
            approvedState,
            activity,
            store,
        ) {
            {
                saveStudent(
                    record,
                    activity,
                    numberState,
                    messageState,
                    savingState,
                    gradeLevelState,
                    classroomState,
                    nameState,
                    adjustmentState,
                    approvedState,
                    store,
                )
            }
        }
        // The button is disabled while saving is true. If the save fails, saveReviewRecord sets
        // saving back to false; if it succeeds, the activity finishes.
        Button(
            save,
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !savingState.value
        ) {
            SaveButtonLabel()
        }
    }

    private fun saveStudent(
        node: ObjectNode,
        activity: ReviewActivity,
        numberState: MutableState<String>,
        messageState: MutableState<Int?>,
        savingState: MutableState<Boolean>,
        gradeLevelState: MutableIntState,
        classroomState: MutableIntState,
        nameState: MutableState<String>,
        adjustmentState: MutableIntState,
        approvedState: MutableState<Boolean>,
        store: LocalData,
    ) {
        // A blank number means no number and is stored as null. A non-blank number must parse to
        // 1..99 after trimming: " 12 " passes, while "0" or "abc" sets the error and returns
        // before saving starts.
        val number = numberState.value.trim().toIntOrNull()
        if (numberState.value.isNotBlank() && (number == null || number !in 1..99)) {
            messageState.value = R.string.ui_2b21abfbceb3
            return
        }
        savingState.value = true
        messageState.value = null
        // Edits go onto a deep copy, so the caller's record stays unchanged if the save fails.
        val updated = node.deepCopy()
        updated.put("gradeLevel", gradeLevelState.intValue)
        // A classroom of 0 is stored as null and also marks studentDataStatus as classNeedsReview.
        // Any other classroom value is stored as is and marks the status as confirmed.
        if (classroomState.intValue == 0) updated.putNull("classroom") else updated.put("classroom", classroomState.intValue)
        if (number == null) updated.putNull("studentNumber") else updated.put("studentNumber", number)
        // A stored name is trimmed, and a blank name is stored as null.
        if (nameState.value.isBlank()) updated.putNull("studentName") else updated.put("studentName", nameState.value.trim())
        updated.put(
            "studentDataStatus",
            if (classroomState.intValue == 0) "classNeedsReview" else "confirmed",
        )
        // The adjustment and the approval flag are written under the record's grade object, and
        // that object's other fields are left as they were.
        updated.withObject("grade")
            .put("manualAdjustment", adjustmentState.intValue)
            .put("reviewApproved", approvedState.value)
        // saveStudent returns at once with saving still true. The coroutine is tied to the
        // activity's lifecycle.
        activity.lifecycleScope.launch {
            activity.saveReviewRecord(store, updated, savingState, messageState)
        }
    }
}
