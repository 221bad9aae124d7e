/*
 * Opens a stored grading record for review and edit. onCreate reads the account and record ids
 * from the intent, loads the record on the IO dispatcher and ends the activity if anything is
 * missing. PaperReview derives the unadjusted score from the record and keeps the editable student
 * fields and adjustment in saveable state. It narrows the loaded rosters to the chosen stage,
 * grade and class, then passes it all to PaperReviewContent.
 */
package net.ralmevan.atomgrader

import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.LocalData
import net.ralmevan.atomgrader.client.ResultMapper

class ReviewActivity : AtomActivity() {
    override val requiresUnlockedAccount = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra finishes the activity before any loading starts.
        val account = intent.getStringExtra("accountId") ?: return finish()
        val recordId = intent.getStringExtra("recordId") ?: return finish()
        lifecycleScope.launch {
            // A null load result ends the activity; setContent runs back on the main thread after
            // withContext returns.
            val (data, record) = withContext(Dispatchers.IO) { loadRecord(account, recordId) } ?: return@launch finish()
            val node = record as? ObjectNode ?: return@launch finish()
            setContent { ReviewContent(node, data to record) }
        }
    }

    @Composable
    fun PaperReview(node: ObjectNode, data: LocalData, onBack: () -> Unit) {
        val grade = node.path("grade")
        val total = grade.path("questions").size()
        // Any failure, including a "correct" value that is not an Int, yields 0. Keyed on node, so
        // it is only recomputed for a new record.
        val base = remember(node) { runCatching { ResultMapper.toUpload(node)["correct"] as Int }.getOrDefault(0) }
        val originalAdjustment = grade.path("manualAdjustment").asInt()
        // The mapped count already includes the stored adjustment, so it is removed here. Example:
        // base 18, stored adjustment 2, 20 questions gives 16.
        val score = (base - originalAdjustment).coerceIn(0, total)
        // Primary allows grades 1 to 6, any other stage 1 to 3.
        val maxGrade = if (node.path("schoolStage").asText() == "primary") 6 else 3
        val gradeLevel = rememberSaveable { mutableIntStateOf(node.path("gradeLevel").asInt(1).coerceIn(1, maxGrade)) }
        val classroom = rememberSaveable { mutableIntStateOf(node.path("classroom").asInt().coerceIn(0, 10)) }
        val number = rememberSaveable { mutableStateOf(node.path("studentNumber").asText("")) }
        val name = rememberSaveable { mutableStateOf(node.path("studentName").asText("")) }
        val adjustment = rememberSaveable { mutableIntStateOf(originalAdjustment) }
        val approved = rememberSaveable { mutableStateOf(grade.path("reviewApproved").asBoolean()) }
        val editingStudent = rememberSaveable { mutableStateOf(false) }
        val original = rememberSaveable { mutableStateOf(false) }
        // Plain remember, so saving and message reset when the activity is recreated.
        val saving = remember { mutableStateOf(false) }
        val message = remember { mutableStateOf<Int?>(null) }
        // Starts as an empty list, so students stays empty until rosters arrive.
        val rosters by produceState(emptyList<JsonNode>()) { loadRosters() }
        // Reads the current grade and classroom state, so changing either re-filters on the next
        // recomposition.
        val classes = rosters.filter {
            it.path("schoolStage").asText() == node.path("schoolStage").asText() &&
                it.path("gradeLevel").asInt() == gradeLevel.intValue &&
                it.path("classroom").asInt() == classroom.intValue
        }
        // Students from every matching roster are merged; a missing number sorts as 0.
        val students = classes.flatMap { it.path("students").toList() }.sortedBy { it.path("number").asInt() }
        val nameImage = produceState<Bitmap?>(null, node) { loadNameImage(data, node) }
        // Starts equal to the clamped base, e.g. 16 + 2 = 18.
        val finalScore = (score + adjustment.intValue).coerceIn(0, total)
        // Keyed on original.value, so the picture reloads whenever it is toggled.
        val picture = produceState<Bitmap?>(null, node, original.value) { loadPaperPicture(node, data, original) }
        // Answer-key model letter, shown with Arabic letters for an Arabic locale
        val form = (if (resources.configuration.locales[0].language == "ar") "أبجد" else "ABCD")[grade.path("modelIndex").asInt().coerceIn(0, 3)].toString()
        AtomPage(stringResource(R.string.ui_98a2a2653a8a), onBack) {
            PaperReviewContent(
                finalScore, total, form, number, node, gradeLevel, classroom, name,
                adjustment, approved, this@ReviewActivity, data, nameImage, editingStudent, maxGrade,
                students, score, original, picture, message, saving,
            )(this)
        }
    }

}
