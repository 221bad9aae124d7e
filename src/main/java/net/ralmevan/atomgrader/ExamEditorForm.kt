/*
 * Renders a Compose form that creates or edits an exam and stores it as a Jackson ObjectNode. Each
 * field lives in saveable state seeded from the existing node or from defaults. The section
 * composables get those same state holders, so their edits are what save() later reads. save()
 * validates the values, copies or creates the node, and writes the form fields. It then rebuilds
 * the answer keys through the activity and adds creation-only fields for new exams. Finally it
 * launches commitExam on the activity's lifecycle scope, after a confirmation dialog when editing.
 * The saving flag is set before that launch and passed to commitExam, and the action button
 * ignores taps while it is true.
 */
package net.ralmevan.atomgrader

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null existing means a new exam. The periodCodes, stages and backupCodes lists hold the stored
 * string values, and the form keeps only an index into each list.
 */
class ExamEditorForm(
    private val existing: ObjectNode?,
    private val activity: ExamEditorActivity,
    private val periodCodes: List<String>,
    private val stages: List<String>,
    private val backupCodes: List<String>,
    private val editing: Boolean,
    private val account: String,
) {
    @Composable
    operator fun invoke() {
        // rememberSaveable keeps every field across recreation, so existing is only read when the
        // state is first created.
        val titleState = rememberSaveable { mutableStateOf(existing?.path("title")?.asText().orEmpty()) }
        var title by titleState
        val currentYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
        // The academic year is not editable here and is recomputed on each composition; with no
        // stored value, year Y gives "Y/Y+1".
        val academicYear = existing?.path("academicYear")?.asText()?.takeIf { it.isNotBlank() } ?: "$currentYear/${currentYear + 1}"
        // Stored terms 1..3 become indexes 0..2. A missing field reads as 0 through asInt(), which
        // gives -1 and is coerced to 0.
        val termState = rememberSaveable { mutableIntStateOf(((existing?.path("academicTerm")?.asInt() ?: 1) - 1).coerceIn(0, 2)) }
        var term by termState
        val periodState = rememberSaveable {
            // path() on a present node yields a missing node whose text is empty, so the
            // "firstPeriod" default applies only when existing is null. Any unknown code gets
            // index -1 from indexOf, which falls back to 0.
            mutableIntStateOf(periodCodes.indexOf(existing?.path("assessmentPeriod")?.asText() ?: "firstPeriod").coerceAtLeast(0))
        }
        val stageState = rememberSaveable {
            mutableIntStateOf(stages.indexOf(existing?.path("schoolStage")?.asText() ?: "secondary").coerceAtLeast(0))
        }
        var periodIndex by periodState
        var stageIndex by stageState
        // Grade is not clamped here because its range depends on the stage; save() checks it
        // against maxGrade.
        val gradeState = rememberSaveable { mutableIntStateOf(existing?.path("gradeLevel")?.asInt(1) ?: 1) }
        var gradeLevel by gradeState
        val modelState = rememberSaveable { mutableIntStateOf(existing?.path("modelCount")?.asInt(4)?.coerceIn(1, 4) ?: 4) }
        var modelCount by modelState
        val questionState = rememberSaveable { mutableIntStateOf(existing?.path("questionCount")?.asInt(20)?.coerceIn(1, 100) ?: 20) }
        var questionCount by questionState
        // Only a stored 5 is kept; every other value, including missing, becomes 4.
        val choicesState = rememberSaveable { mutableIntStateOf(if (existing?.path("choicesPerQuestion")?.asInt() == 5) 5 else 4) }
        var choices by choicesState
        val englishState = rememberSaveable { mutableStateOf(existing?.path("alphabet")?.asText() == "english") }
        var alphabetEnglish by englishState
        val studentState = rememberSaveable { mutableStateOf(existing?.path("studentNumberEnabled")?.asBoolean() ?: false) }
        var studentNumber by studentState
        val visibleState = rememberSaveable { mutableIntStateOf(existing?.path("defaultVisibleClassroomCount")?.asInt(10)?.coerceIn(1, 10) ?: 10) }
        var visibleClassrooms by visibleState
        // The toggle starts on only when the stored value is an integer node; the number itself
        // defaults to 1.
        val prefilledEnabledState = rememberSaveable { mutableStateOf(existing?.path("defaultPrefilledClassroom")?.isInt == true) }
        var prefilledEnabled by prefilledEnabledState
        val prefilledState = rememberSaveable { mutableIntStateOf(existing?.path("defaultPrefilledClassroom")?.asInt(1) ?: 1) }
        var prefilledClassroom by prefilledState
        val backupState = rememberSaveable {
            mutableIntStateOf(backupCodes.indexOf(existing?.path("backupCodePlacement")?.asText() ?: "none").coerceAtLeast(0))
        }
        var backupIndex by backupState
        // Uses plain remember, so an in-progress flag does not survive recreation.
        val savingState = remember { mutableStateOf(false) }
        var saving by savingState
        // Stage index 0 allows grades 1 to 6, any other stage 1 to 3; the same bound drives the
        // grade picker and validation.
        val maxGrade = if (stageIndex == 0) 6 else 3
        // Sample labels for the model picker, following the alphabet toggle.
        val alphabet = if (alphabetEnglish) "ABCD" else "أبجد"
        fun save() {
            val cleanTitle = title.trim()
            val cleanYear = academicYear.trim()
            if (cleanTitle.isBlank()) {
                Toast.makeText(activity, R.string.exam_form_need_name, Toast.LENGTH_LONG).show()
                return
            }
            if (cleanYear.isBlank()) {
                Toast.makeText(activity, R.string.exam_form_need_year, Toast.LENGTH_LONG).show()
                return
            }
            // Grade can fall out of range after a stage change, e.g. grade 5 chosen and then stage
            // index 1 gives maxGrade 3 and is rejected here.
            if (questionCount !in 1..100 || modelCount !in 1..4 || gradeLevel !in 1..maxGrade) {
                Toast.makeText(activity, R.string.ui_01cefc35fb8b, Toast.LENGTH_LONG).show()
                return
            }
            val now = System.currentTimeMillis()
            // An existing id is kept, and a new exam gets a random uppercase UUID.
            val examId = existing?.get("id")?.asText() ?: UUID.randomUUID().toString().uppercase(Locale.ROOT)
            // Works on a deep copy so the original node stays unchanged, while fields this form
            // does not manage are carried over.
            val exam = existing?.deepCopy()
                ?: activity.mapper.createObjectNode()
            // Seconds since 2001-01-01 (Apple reference date)
            val timestamp = now / 1000.0 - 978307200
            // Uppercasing again also normalises an existing lowercase id.
            exam.put("id", examId.uppercase(Locale.ROOT))
                .put("title", cleanTitle)
                .put("questionCount", questionCount)
                .put("choicesPerQuestion", choices)
                .put("modelCount", modelCount)
                .put("schoolStage", stages[stageIndex])
                .put("gradeLevel", gradeLevel)
                .put("alphabet", if (alphabetEnglish) "english" else "arabic")
                .put("studentNumberEnabled", studentNumber)
                .put("academicYear", cleanYear)
                .put("academicTerm", term + 1)
                .put("assessmentPeriod", periodCodes[periodIndex])
                .put("isAcademicallyClassified", true)
                .put("defaultVisibleClassroomCount", visibleClassrooms)
                .also {
                    // The prefilled classroom is clamped to the visible count, e.g. 8 with 5
                    // visible is stored as 5; turning the toggle off deletes the field entirely.
                    if (prefilledEnabled) {
                        it.put("defaultPrefilledClassroom", prefilledClassroom.coerceIn(1, visibleClassrooms))
                    } else {
                        it.remove("defaultPrefilledClassroom")
                    }
                }
                .put("backupCodePlacement", backupCodes[backupIndex])
                .put("modifiedAt", timestamp)
            // The previous answer keys are reshaped to the current model, question and choice
            // counts and then converted back into a tree node.
            exam.set<ObjectNode>("answerKeys", activity.mapper.valueToTree(activity.reshapedKeys(existing?.get("answerKeys"), modelCount, questionCount, choices)))
            // Only new exams get these fields; when editing, the values from the copied node
            // remain.
            if (!editing) {
                exam.put("createdAt", timestamp)
                    .put("ownerTeacherID", account)
                    .put("layoutVersion", "academicV5RTL")
                    .put("requiresSheetIdentity", true)
                    .put("sharingMode", "personal")
                    .putArray("authorizedTeacherIDs")
            }
            // saving is set before the coroutine starts so further taps on the action are ignored,
            // and the same state holder goes to commitExam.
            fun commit() {
                saving = true
                activity.lifecycleScope.launch { commitExam(activity, activity, exam, examId, now, savingState) }
            }
            // Editing asks for confirmation first; the negative button has no listener and only
            // dismisses.
            if (editing) AlertDialog.Builder(activity).setMessage(R.string.ui_67b3742fa5aa).setNegativeButton(R.string.ui_b3e40da58305, null)
                .setPositiveButton(R.string.ui_c053a9e09268) { _, _ -> commit() }.show()
            else commit()
        }
        Column(Modifier.fillMaxSize()) {
            // Back finishes the activity and discards unsaved input.
            AtomToolbar(onBack = activity::finish)
            // weight(1f) makes the scrolling area take the space between toolbar and action box,
            // keeping the button on screen.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                AtomTitle(stringResource(if (editing) R.string.ui_012d1e5aa2ed else R.string.atom_add_exam))
                AtomSection(stringResource(R.string.exam_form_name)) { ExamTitleSection(titleState) }
                AtomSection(stringResource(R.string.exam_form_period)) { ExamPeriodSection(activity, termState, periodState) }
                AtomSection(stringResource(R.string.exam_form_stage_grade)) { StageAndGradeSection(activity, stageState, gradeState, maxGrade) }
                AtomSection(stringResource(R.string.exam_form_models)) { FormLabelsSection(activity, alphabet, modelState) }
                AtomSection(stringResource(R.string.exam_form_questions)) { ExamFormCountChoiceLanguageContent(activity, questionState, choicesState, englishState) }
                AtomSection(stringResource(R.string.exam_form_student)) { ExamFormStudentNumberContent(activity, studentState) }
                AtomSection(stringResource(R.string.exam_form_sheet_options)) {
                    // ClassSettingsSection gets the visible, prefilled, backup and toggle state
                    // holders directly, so its changes reach save().
                    with(ClassSettingsSection(activity, visibleState, prefilledState, backupState, prefilledEnabledState)) { invoke() }
                }
            }
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                // The label depends on editing mode, and the click is dropped while saving is
                // true.
                AtomAction(stringResource(if (editing) R.string.ui_b6d6d4d94b24 else R.string.exam_form_create), AtomSymbol.Add, onClick = { if (!saving) save() })
            }
        }
    }
}
