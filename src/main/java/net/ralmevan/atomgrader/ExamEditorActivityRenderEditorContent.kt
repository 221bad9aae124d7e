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

class ExamEditorActivityRenderEditorContent(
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
                var title by rememberSaveable { mutableStateOf(existing?.path("title")?.asText().orEmpty()) }
                val currentYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
                // The year is not user-editable. With no stored value it defaults to "Y/Y+1" for
                // the current year Y.
                val academicYear = existing?.path("academicYear")?.asText()?.takeIf { it.isNotBlank() } ?: "$currentYear/${currentYear + 1}"
                // The term is stored 1-based but kept here as a 0-based segment index. If the key
                // is missing, asInt gives 0, so 0 − 1 = −1, which is coerced to 0.
                var term by rememberSaveable { mutableIntStateOf(((existing?.path("academicTerm")?.asInt() ?: 1) - 1).coerceIn(0, 2)) }
                var periodIndex by rememberSaveable {
                    // An unknown or missing code gives indexOf −1, which is coerced to the first
                    // option. The default literal applies only when there is no existing exam.
                    mutableIntStateOf(periodCodes.indexOf(existing?.path("assessmentPeriod")?.asText() ?: "firstPeriod").coerceAtLeast(0))
                }
                var stageIndex by rememberSaveable {
                    mutableIntStateOf(stages.indexOf(existing?.path("schoolStage")?.asText() ?: "secondary").coerceAtLeast(0))
                }
                var gradeLevel by rememberSaveable { mutableIntStateOf(existing?.path("gradeLevel")?.asInt(1) ?: 1) }
                var modelCount by rememberSaveable { mutableIntStateOf(existing?.path("modelCount")?.asInt(4)?.coerceIn(1, 4) ?: 4) }
                var questionCount by rememberSaveable { mutableIntStateOf(existing?.path("questionCount")?.asInt(20)?.coerceIn(1, 100) ?: 20) }
                // Any stored value other than 5, including a missing one, becomes 4 choices.
                var choices by rememberSaveable { mutableIntStateOf(if (existing?.path("choicesPerQuestion")?.asInt() == 5) 5 else 4) }
                var alphabetEnglish by rememberSaveable { mutableStateOf(existing?.path("alphabet")?.asText() == "english") }
                var studentNumber by rememberSaveable { mutableStateOf(existing?.path("studentNumberEnabled")?.asBoolean() ?: false) }
                var visibleClassrooms by rememberSaveable { mutableIntStateOf(existing?.path("defaultVisibleClassroomCount")?.asInt(10)?.coerceIn(1, 10) ?: 10) }
                // Enabled means the stored value is an integer. A missing key or one of any other
                // type reads as disabled.
                var prefilledEnabled by rememberSaveable { mutableStateOf(existing?.path("defaultPrefilledClassroom")?.isInt == true) }
                var prefilledClassroom by rememberSaveable { mutableIntStateOf(existing?.path("defaultPrefilledClassroom")?.asInt(1) ?: 1) }
                var backupIndex by rememberSaveable {
                    mutableIntStateOf(backupCodes.indexOf(existing?.path("backupCodePlacement")?.asText() ?: "none").coerceAtLeast(0))
                }
                var saving by remember { mutableStateOf(false) }
                val maxGrade = if (stageIndex == 0) 6 else 3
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
                    // Final range check before building the document. The grade bound depends on
                    // the stage, and a loaded grade is never clamped on load, so an out-of-range
                    // stored value is caught here.
                    if (questionCount !in 1..100 || modelCount !in 1..4 || gradeLevel !in 1..maxGrade) {
                        Toast.makeText(activity, R.string.ui_01cefc35fb8b, Toast.LENGTH_LONG).show()
                        return
                    }
                    val now = System.currentTimeMillis()
                    val examId = existing?.get("id")?.asText() ?: UUID.randomUUID().toString().uppercase(Locale.ROOT)
                    // The edit goes into a copy. The loaded node stays untouched if the dialog is
                    // cancelled or the write fails, and any fields this form does not manage are
                    // kept.
                    val exam = existing?.deepCopy()
                        ?: activity.mapper.createObjectNode()
                    // Seconds since 2001-01-01 (Apple reference date)
                    val timestamp = now / 1000.0 - 978307200
                    // The id is uppercased both here and in the file name, so a stored lowercase
                    // id is saved under its uppercase form.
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
                            if (prefilledEnabled) {
                                // Lowering the visible classroom count does not touch the stored
                                // prefilled classroom, so it is clamped here. For example,
                                // prefilled 8 with 5 visible classrooms is saved as 5.
                                it.put("defaultPrefilledClassroom", prefilledClassroom.coerceIn(1, visibleClassrooms))
                            } else {
                                // The key is removed rather than set to null or false, because
                                // loading treats the setting as enabled only when this key holds
                                // an int.
                                it.remove("defaultPrefilledClassroom")
                            }
                        }
                        .put("backupCodePlacement", backupCodes[backupIndex])
                        .put("modifiedAt", timestamp)
                    // Answer keys are rebuilt from the previous keys to match the current model,
                    // question and choice counts.
                    exam.set<ObjectNode>("answerKeys", activity.mapper.valueToTree(activity.reshapedKeys(existing?.get("answerKeys"), modelCount, questionCount, choices)))
                    // Creation-only fields are written only for a new exam. An edit keeps the
                    // values already carried in the copy.
                    if (!editing) {
                        exam.put("createdAt", timestamp)
                            .put("ownerTeacherID", account)
                            .put("layoutVersion", "academicV5RTL")
                            .put("requiresSheetIdentity", true)
                            .put("sharingMode", "personal")
                            .putArray("authorizedTeacherIDs")
                    }
                    fun commit() {
                        // This blocks repeated taps on the action button while the write is
                        // running.
                        saving = true
                        activity.lifecycleScope.launch {
                            runCatching {
                                // The file write runs off the main thread. The result handlers run
                                // back on the lifecycle scope.
                                withContext(Dispatchers.IO) {
                                    val repository = LocalRepository(activity)
                                    repository.write("exams/${examId.uppercase(Locale.ROOT)}.json", exam)
                                }
                            }.onSuccess {
                                activity.setResult(Activity.RESULT_OK)
                                activity.finish()
                            }.onFailure {
                                // Clearing the flag on failure lets the user retry. On success the
                                // activity finishes instead.
                                saving = false
                                // Falls back to a generic message when the exception has none.
                                Toast.makeText(activity, it.message ?: activity.getString(R.string.ui_cde7df28b74c), Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    // An edit overwrites an existing exam, so it needs confirmation first. A new
                    // exam is written straight away.
                    if (editing) AlertDialog.Builder(activity).setMessage(R.string.ui_67b3742fa5aa).setNegativeButton(R.string.ui_b3e40da58305, null)
                        .setPositiveButton(R.string.ui_c053a9e09268) { _, _ -> commit() }.show()
                    else commit()
                }
                Column(Modifier.fillMaxSize()) {
                    AtomToolbar(onBack = activity::finish)
                    Column(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        AtomTitle(stringResource(if (editing) R.string.ui_012d1e5aa2ed else R.string.atom_add_exam))
                        AtomSection(stringResource(R.string.exam_form_name)) {
                            AtomInputField("", title, { title = it }, label = Localization.arabic(R.string.exam_form_name), singleLine = false)
                        }
                        AtomSection(stringResource(R.string.exam_form_period)) {
                            AtomSegmented(term, listOf("Ø§Ù„ÙØµÙ„ Ø§Ù„Ø£ÙˆÙ„", "Ø§Ù„ÙØµÙ„ Ø§Ù„Ø«Ø§Ù†ÙŠ", "Ø§Ù„ÙØµÙ„ Ø§Ù„Ø«Ø§Ù„Ø«"), { term = it }, "exam-term")
                            AtomCompactOptionGroup(Localization.arabic(R.string.ui_96a8d10d5ea7), periodCodes.map(::examPeriodLabel), periodIndex, "exam-assessment-period") { periodIndex = it }
                        }
                        AtomSection(stringResource(R.string.exam_form_stage_grade)) {
                            AtomCompactOptionGroup(Localization.arabic(R.string.ui_a24945d49932), listOf(Localization.arabic(R.string.class_stage_primary), Localization.arabic(R.string.class_stage_preparatory)), stageIndex, "exam-stage") {
                                stageIndex = it
                                // Moving from primary to preparatory shrinks the grade range from
                                // 1–6 to 1–3, so a grade of 5 becomes 3 and stays inside the new
                                // range.
                                gradeLevel = gradeLevel.coerceAtMost(if (it == 0) 6 else 3)
                            }
                            AtomNumberField(gradeLevel, { gradeLevel = it }, Localization.arabic(R.string.ui_dbb5ca2e6b8d), 1, maxGrade)
                            AtomText(Localization.arabic(if (stageIndex == 0) R.string.ui_dfe8d6025f4b else R.string.ui_771c6b6fabb1), tone = TextTone.Secondary)
                        }
                        AtomSection(stringResource(R.string.exam_form_models)) {
                            // Non-numeric input keeps the previous value instead of resetting it.
                            // Numbers are clamped to 1–4.
                            AtomInputField("1 Ø¥Ù„Ù‰ 4", modelCount.toString(), { modelCount = (it.toIntOrNull() ?: modelCount).coerceIn(1, 4) }, label = Localization.arabic(R.string.exam_form_models), keyboardType = KeyboardType.Number, format = InputFormat.IntegerRange(1, 4))
                            ModelChipGroup(selected = 0, items = (0..<modelCount).map { index -> alphabet.getOrElse(index) { "M${index + 1}" } }, onSelected = {})
                        }
                        AtomSection(stringResource(R.string.exam_form_questions)) {
                            AtomInputField("1 Ø¥Ù„Ù‰ 100", questionCount.toString(), { questionCount = (it.toIntOrNull() ?: questionCount).coerceIn(1, 100) }, label = Localization.arabic(R.string.exam_form_questions), keyboardType = KeyboardType.Number, format = InputFormat.IntegerRange(1, 100))
                            AtomSegmented(if (choices == 4) 0 else 1, listOf("Ø£Ø±Ø¨Ø¹Ø© Ø®ÙŠØ§Ø±Ø§Øª", "Ø®Ù…Ø³Ø© Ø®ÙŠØ§Ø±Ø§Øª"), { choices = if (it == 0) 4 else 5 }, "exam-choices")
                            AtomSwitchRow(if (alphabetEnglish) Localization.arabic(R.string.exam_form_latin) else Localization.arabic(R.string.exam_form_arabic), alphabetEnglish, { alphabetEnglish = it }, Localization.arabic(R.string.ui_d46c7d2ac0ca))
                        }
                        AtomSection(stringResource(R.string.exam_form_student)) {
                            AtomSwitchRow(Localization.arabic(R.string.exam_form_student), studentNumber, { studentNumber = it }, Localization.arabic(R.string.ui_734eb7e12c8d))
                        }
                        AtomSection(stringResource(R.string.exam_form_sheet_options)) {
                            AtomNumberField(visibleClassrooms, { visibleClassrooms = it }, Localization.arabic(R.string.exam_form_register), 1, 10)
                            AtomSwitchRow(Localization.arabic(R.string.ui_7fa904899743), prefilledEnabled, { prefilledEnabled = it }, Localization.arabic(R.string.ui_5a6d989a9aa7))
                            if (prefilledEnabled) {
                                // Only the shown value is clamped. The stored value is clamped at
                                // save time.
                                AtomNumberField(prefilledClassroom.coerceAtMost(visibleClassrooms), { prefilledClassroom = it }, Localization.arabic(R.string.ui_d1de9fb33610), 1, visibleClassrooms)
                            }
                            AtomCompactOptionGroup(Localization.arabic(R.string.ui_e065f5875693), backupCodes.map(::examBackupLabel), backupIndex, "backup-code-placement") { backupIndex = it }
                        }
                    }
                    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // Ignored while a save is in progress.
                        AtomAction(stringResource(if (editing) R.string.ui_b6d6d4d94b24 else R.string.exam_form_create), AtomSymbol.Add, onClick = { if (!saving) save() })
                    }
                }
            }
}
