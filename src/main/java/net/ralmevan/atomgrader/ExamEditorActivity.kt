/*
 * Loads an account's local store and, if an id is given, one exam, checks that the exam is owned
 * by this account, then shows either the full exam editor or one model's answer-key editor. The
 * work in onCreate runs in order: loadExamToEdit on the IO dispatcher, then the ownsExam check,
 * then renderEditor or renderAnswerKey, each of which calls setContent. A scanned key comes back
 * through scanKey into the observable scannedKey state. The answer-key screen's LaunchedEffect
 * re-runs applyScannedKey on each change, replacing the answers only when the key has one entry
 * per question. store is set only inside the onCreate coroutine, before either screen is rendered.
 */
package net.ralmevan.atomgrader

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.LocalData
import net.ralmevan.atomgrader.omr.ChoiceAlphabet

/**
 * Creates or edits an exam definition, or edits one model's answer key when started
 * with a "keyIndex" extra.
 */
class ExamEditorActivity : AtomActivity() {
    override val requiresUnlockedAccount = true

    /**
     * Assigned in the onCreate coroutine before any content is set, so the screens can use it;
     * reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var store: LocalData
    val mapper: ObjectMapper = jacksonObjectMapper()

    /**
     * Held in Compose state, so each new value restarts the LaunchedEffect keyed on it in
     * renderAnswerKey; it stays null until a scan returns RESULT_OK.
     */
    var scannedKey: List<Int>? by mutableStateOf(null)

    // Receives an answer key read from a scanned sheet.
    val scanKey: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // A result with no data or no "scannedKey" extra sets this back to null, which
                // drops any earlier scan, and applyScannedKey then does nothing.
                scannedKey = result.data?.getIntArrayExtra("scannedKey")?.toList()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no accountId the screen closes at once; `return finish()` compiles because finish
        // returns Unit.
        val accountId = intent.getStringExtra("accountId") ?: return finish()
        // A null examId means a new exam is being created.
        val examId = intent.getStringExtra("examId")

        // The coroutine is tied to the activity's lifecycle, so it is cancelled if the activity is
        // destroyed while loading.
        lifecycleScope.launch {
            // Store and exam lookup read files, so they run off the main thread and come back
            // together as a pair.
            val (loadedStore, existing) = withContext(Dispatchers.IO) {
                loadExamToEdit(this@ExamEditorActivity, accountId, examId)
            }
            store = loadedStore

            // An id that matches no stored exam closes the screen instead of falling through to a
            // blank new-exam editor.
            if (examId != null && existing == null) { finish(); return@launch }
            if (existing != null) {
                // Refuse exams that belong to another teacher.
                val ownerOk = withContext(Dispatchers.IO) {
                    // The ownership check also goes to the IO dispatcher, as it uses the store.
                    store.ownsExam(existing)
                }
                if (!ownerOk) {
                    Toast.makeText(this@ExamEditorActivity, R.string.exam_belongs_to_another_teacher, Toast.LENGTH_LONG).show()
                    finish()
                    return@launch
                }
            }
            // keyIndex is honoured only for an existing exam; a new exam started with keyIndex
            // gets the full editor. The default 0 is never used, because hasExtra is checked
            // first.
            if (existing != null && intent.hasExtra("keyIndex")) {
                renderAnswerKey(existing, intent.getIntExtra("keyIndex", 0))
            } else {
                renderEditor(accountId, existing)
            }
        }
    }

    private fun renderEditor(accountId: String, existing: ObjectNode?) {
        val stageCodes = listOf("primary", "middle", "secondary")
        val periodCodes = listOf("firstPeriod", "secondPeriod", "classTest", "shortQuiz", "diagnostic", "midterm", "final")
        val backupCodes = listOf("none", "oppositeVertical", "bottomHorizontal")

        setContent {
            ExamEditorRenderContent(
                existing = existing,
                activity = this@ExamEditorActivity,
                periodCodes = periodCodes,
                stages = stageCodes,
                backupCodes = backupCodes,
                editing = existing != null,
                account = accountId,
            ).Content()
        }
    }

    @Composable
    fun EditorNote(text: String) {
        Text(text, color = AtomMuted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
    }

    @Composable
    fun EditorPicker(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
        // Remembered per call site, so each picker opens and closes on its own. Picking an item
        // reports its index and then closes the menu.
        var expanded by remember { mutableStateOf(false) }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 9.dp),
        ) {
            Text(label, color = Color.White, fontSize = 17.sp, modifier = Modifier.weight(1f))
            Box {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF2C2C2E))
                        .clickable { expanded = true }
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 14.dp),
                ) {
                    // An index outside options shows only the arrow, e.g. selected = -1 shows "
                    // ▾".
                    Text(options.getOrElse(selected) { "" } + " ▾", color = AtomTint, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    options.forEachIndexed { i, opt ->
                        DropdownMenuItem(text = { Text(opt) }, onClick = { onSelect(i); expanded = false })
                    }
                }
            }
        }
    }

    @Composable
    fun EditorStepper(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        ) {
            Text(label, color = Color.White, fontSize = 17.sp, modifier = Modifier.weight(1f))
            Row(
                verticalAlignment = Alignment.Top,
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xFF2C2C2E)),
            ) {
                // The buttons are disabled at the ends of range, so a value that starts inside it
                // stays inside. For example, with 1..100 and value 100, only "−" is enabled, and
                // it sends 99.
                TextButton(
                    onClick = { onChange(value - 1) },
                    enabled = value > range.first,
                    modifier = Modifier.heightIn(min = 44.dp),
                    content = { Text("−", color = AtomTint, fontSize = 20.sp) },
                )
                TextButton(
                    onClick = { onChange(value + 1) },
                    enabled = value < range.last,
                    modifier = Modifier.heightIn(min = 44.dp),
                    content = { Text("+", color = AtomTint, fontSize = 20.sp) },
                )
            }
        }
    }

    /**
     * Shows and edits the answer key of one exam model; closes the screen when the exam's
     * counts or the model index are out of range.
     */
    private fun renderAnswerKey(exam: ObjectNode, keyIndex: Int) {
        val q = exam.path("questionCount").asInt()
        val models = exam.path("modelCount").asInt()
        val choices = exam.path("choicesPerQuestion").asInt()
        // All counts must be in range: models 1–4, questions 1–100, choices 4 or 5, and keyIndex
        // below models. Missing fields read as 0 through asInt, so they fail here. For example,
        // modelCount 2 with keyIndex 2 closes the screen.
        if (keyIndex !in 0 until models || models !in 1..4 || q !in 1..100 || choices !in 4..5) return finish()
        // A missing "alphabet" field falls back to "english".
        val alphabetName = exam.path("alphabet").asText("english")
        val labels = ChoiceAlphabet.valueOf(alphabetName).labels
        // Missing or non-integer answers become null. Unlike reshapedKeys, values are not checked
        // against choices here.
        val allKeys: List<List<Int?>> = List(models) { mi ->
            List(q) { qi -> exam.path("answerKeys").path(mi).path(qi).takeIf { it.isInt }?.asInt() }
        }

        setContent {
            // -1 marks an unanswered question. remember keeps the edits across recompositions.
            val answers = remember { mutableStateOf(allKeys[keyIndex].map { it ?: -1 }) }
            val saving = remember { mutableStateOf(false) }
            // Keyed on scannedKey, so this runs on first composition, which applies a stored scan
            // of the right length, and again after each new scan.
            LaunchedEffect(scannedKey) { applyScannedKey(this@ExamEditorActivity, q) { answers.value = it } }
            AtomTheme {
                AnswerKeyContent(
                    labels, keyIndex, this@ExamEditorActivity, exam, q, choices, allKeys.map { key -> key.map { it ?: -1 } },
                    saving, answers,
                )
            }
        }
    }

    /**
     * Reads answer keys from [old] into a models × questions grid; missing, non-integer and
     * answers not below [choices] become null.
     */
    fun reshapedKeys(old: JsonNode?, models: Int, questions: Int, choices: Int): List<List<Int?>> =
        (0 until models).map { mi ->
            (0 until questions).map { qi ->
                old?.path(mi)?.path(qi)?.takeIf { it.isInt }?.asInt()?.takeIf { it < choices }
            }
        }
}

/** Opens the account's store and finds the exam to edit, if an id was given. */
private fun loadExamToEdit(activity: ExamEditorActivity, accountId: String, examId: String?): Pair<LocalData, ObjectNode?> {
    // Each account's data lives under filesDir/ATOMOMR, scoped by accountId.
    val store = LocalData(activity.filesDir.resolve("ATOMOMR"), accountId)
    // Ids match without regard to case, and the first match wins. A match that is not a JSON
    // object gives null through the safe cast, which onCreate treats like no match.
    return store to examId?.let { id -> store.exams().firstOrNull { it.path("id").asText().equals(id, true) } as? ObjectNode }
}

/** Hands a scanned key to apply when it holds one answer per question. */
private fun applyScannedKey(activity: ExamEditorActivity, questionCount: Int, apply: (List<Int>) -> Unit) {
    // A key of the wrong length is ignored. For example, 40 answers scanned for a 50-question exam
    // leave the current answers unchanged.
    activity.scannedKey?.takeIf { it.size == questionCount }?.let(apply)
}
