/*
 * Tests answer-key entry end to end and through the parsers. The first test opens a two-form,
 * ten-question exam from Home. For each form it starts ExamEditorActivity from the intent
 * MainActivity tried to start, edits the key, saves, and hands RESULT_OK back. The keys are then
 * read from the server's sync payload, Base64-encoded JSON, with unset answers shown as -1. Form A
 * is keyed by tapping, form B by SmartPaste replies with a review, then by camera scan results.
 * The other two tests call AnswerKeys.parse and SmartPaste.review directly.
 */
package net.ralmevan.atomgrader

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.util.Base64
import kotlin.math.abs
import net.ralmevan.atomgrader.client.LocalData
import net.ralmevan.atomgrader.omr.AnswerKeys
import net.ralmevan.atomgrader.omr.SmartPaste
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AnswerKeyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val mapper = jacksonObjectMapper()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun until(what: String, ok: () -> Boolean) = compose.idleUntil(what, 500, ok)
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Finds a dialog button by its visible label by searching the dialog's whole view tree.
     */
    private fun AlertDialog.button(text: String) = views(window!!.decorView).filterIsInstance<Button>().first { it.text.toString() == text }

    @Test
    fun formKeysComeFromTapsSmartPasteAndAScan() {
        val server = TestAccounts.server()
        val user = TestAccounts.signedIn(app, server)
        val doc = mapOf("id" to "exam-keys", "title" to "Keys quiz", "schoolStage" to "middle", "gradeLevel" to 1, "modifiedAt" to 1,
            "modelCount" to 2, "questionCount" to 10, "choicesPerQuestion" to 4, "alphabet" to "english",
            "answerKeys" to List(2) { List(10) { null } })
        server.addExam(user, doc)
        // Seeding the local store with the same document lets Home list the exam at once.
        val store = LocalData(File(app.filesDir, "ATOMOMR"), user).apply { upsertSyncedExam(mapper.valueToTree(doc), user) }
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        // Under Arabic, grade names come from the middle-grades array, where index 0 is grade 1;
        // otherwise they are formatted from the stage label and the number.
        val grade = if (main.resources.configuration.locales[0].language == "ar") main.resources.getStringArray(R.array.atom_middle_grades)[0]
            else main.getString(R.string.atom_grade_name, main.getString(AtomStage.Middle.label), 1)
        until("home") { shown(grade) }
        compose.onNodeWithText(grade).performClick()
        until("grade") { shown("Keys quiz") }
        compose.onNodeWithText("Keys quiz").performClick()
        until("the owner's exam screen") { main.area == MainActivity.Area.Exam && shown(main.getString(R.string.ui_012d1e5aa2ed)) }

        // Null answers become -1, so a missing answer compares as an ordinary list element.
        fun keys(node: JsonNode) = node.path("answerKeys").map { k -> k.map { if (it.isNull) -1 else it.asInt() } }
        // Counts check-mark nodes; the asserts below expect one per form whose key is saved.
        fun marks() = compose.onAllNodes(hasText("\u2713")).fetchSemanticsNodes().size
        fun serverKeys() = keys(mapper.readTree(Base64.getDecoder().decode(SessionHolder.api.sync(0).path("exams")[0].path("payload").asText())))
        /** Opens form [index]'s key screen, runs [edit], saves and hands the result to the exam screen. */
        fun key(index: Int, edit: ExamEditorActivity.() -> Unit) {
            // "AB"[index] turns the form index into its letter, for example 1 into B.
            compose.onNodeWithText(main.getString(R.string.atom_form, "AB"[index].toString())).performClick()
            val request = shadowOf(main).nextStartedActivityForResult
            // Pausing and stopping MainActivity mirrors the editor covering it, and it is
            // restarted only after the editor finishes.
            mainController.pause().stop()
            val controller = Robolectric.buildActivity(ExamEditorActivity::class.java, request.intent).setup()
            val editor = controller.get()
            until("key screen") { shown(editor.getString(R.string.atom_scan_key)) }
            editor.edit()
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(editor.getString(R.string.email_save)))
            compose.onNodeWithText(editor.getString(R.string.email_save)).performClick()
            until("saved") { editor.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
            controller.pause().stop().destroy()
            mainController.restart().resume()
            // Delivering the result lets the exam screen refresh and show the new check mark.
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        fun ExamEditorActivity.tap(answers: List<Int>) = answers.forEachIndexed { q, c ->
            val label = getString(R.string.atom_question, q + 1)
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
            // Each row repeats the same letters, so the label's vertical center identifies the
            // row.
            val y = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
            // Picks the clickable letter whose center is within 4 pixels of that row; for example
            // c = 2 clicks C in that question's row.
            compose.onNode(hasText("ABCD"[c].toString()) and hasClickAction() and SemanticsMatcher("in row") { abs(it.boundsInRoot.center.y - y) < 4 }).performClick()
        }
        fun ExamEditorActivity.scan(answers: IntArray) {
            compose.onNodeWithText(getString(R.string.atom_scan_key)).performClick()
            val camera = shadowOf(this).nextStartedActivityForResult.intent
            // The camera intent must carry the exam id, the account id and keyIndex 1, because
            // scans run only for form B.
            assertEquals(listOf(CameraActivity::class.java.name, "exam-keys", user, 1),
                listOf(camera.component!!.className, camera.getStringExtra("examId"), camera.getStringExtra("accountId"), camera.getIntExtra("keyIndex", -1)))
            shadowOf(this).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("scannedKey", answers))
            idle(); compose.waitForIdle()
        }

        val formA = listOf(0, 1, 2, 3, 0, 1, 2, 3, 0, 1)
        key(0) { tap(formA) }
        assertEquals(listOf(formA, List(10) { -1 }), serverKeys())
        until("form A's check mark") { marks() == 1 }

        val formB = listOf(3, 3, 2, 2, 1, 1, 0, 2, 0, 3)
        // Formats a key as "1:D, 2:D, 3:C, …" for example, in the shape SmartPaste reads.
        fun line(k: List<Int>) = k.mapIndexed { q, c -> "${q + 1}:${"ABCD"[c]}" }.joinToString(", ")
        fun reply(b: List<Int>) = "FORM A: ${line(formA)}\nFORM B: ${line(b)}"
        key(1) {
            compose.onNodeWithText(getString(R.string.smart_paste)).performClick(); idle()
            val paste = ShadowAlertDialog.getLatestAlertDialog()
            fun field(n: Int) = views(paste.window!!.decorView).filterIsInstance<EditText>()[n]
            // The first reply gives question 3 as A instead of C, so the two replies disagree on
            // it.
            field(0).setText(reply(formB.toMutableList().also { it[2] = 0 }))
            paste.button(getString(R.string.ui_24d470e631a0)).performClick()
            // The second reply is correct but marks form B question 7 as unsure.
            field(1).setText(reply(formB) + "\nUNSURE: B-7")
            paste.button(getString(R.string.ui_faf3b614ff56)).performClick()
            // Pressing OK while question 3 is unresolved shows a toast instead of saving.
            paste.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
            assertEquals(getString(R.string.ui_d6287f70f50b), ShadowToast.getTextOfLatestToast())
            paste.button("3: —  ·  " + getString(R.string.paste_review)).performClick()
            // Item 2 is C, which settles question 3 to formB[2].
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
            paste.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val confirm = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(getString(R.string.ui_00e9c18a02fa), shadowOf(confirm).message)
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        }
        // Question 7 still saves as formB's value, since both replies agreed on it.
        assertEquals(listOf(formA, formB), serverKeys())
        until("both check marks") { marks() == 2 }

        val scanned = intArrayOf(1, 1, 1, 1, 2, 2, 2, 2, 3, 3)
        // The second result has only nine answers for ten questions, and the assert shows the
        // first scan's key kept.
        key(1) { scan(scanned); scan(IntArray(9)) }
        assertEquals(listOf(formA, scanned.toList()), serverKeys())
        // The local store must match the server copy.
        assertEquals(listOf(formA, scanned.toList()), keys(store.exams().single()))
    }

    @Test
    fun answerKeysParseOneLinePerFormWithLatinOrArabicLetters() {
        // The arguments here are forms, questions, then choices. Latin and Arabic letters map by
        // position, case is ignored, Latin or Arabic commas, spaces and dashes separate answers,
        // and a lone "-" leaves a question unset.
        assertEquals(listOf(listOf(0, 1, null, 3), listOf(4, 0, 1, 2)), AnswerKeys.parse(" a,B - d\nهـ، أ ب ج ", 2, 4, 5))
        assertEquals(listOf(listOf(3, 2, 1, 0)), AnswerKeys.parse("د ج ب ا", 1, 4, 4))
        // These fail on the number of lines, too few answers, a letter outside four choices, and
        // an unknown letter.
        for ((text, models) in listOf("A B C D" to 2, "A B C" to 1, "A B C E" to 1, "A B C X" to 1))
            assertThrows(IllegalArgumentException::class.java) { AnswerKeys.parse(text, models, 4, 4) }
        // Six choices per question is refused even for a valid answer.
        assertThrows(IllegalArgumentException::class.java) { AnswerKeys.parse("A", 1, 1, 6) }
    }

    @Test
    fun reviewVotesFlagsConflictsUnsureAndMissingAndListsErrors() {
        // Maps each form letter to its question count.
        val forms = mapOf("A" to 4, "B" to 2)
        val r = SmartPaste.review(listOf(
            "**FORM A:** 1:A, 2:B?, 3:C, 4:?\nFORM ب: 1-أ 2) د\nUNSURE: A-3, C-1, NONE",
            "   ",
            "FORM A: 1:A 2:B 3:D 4:?\nFORM B: 1:B 2:D",
            "FORM A: 1:A 2:B 3:D 4:E 4:A 9:B\nFORM B: 1:Apple 2:D",
        ), forms, 4)
        val a = r.cells.getValue("A"); val b = r.cells.getValue("B")
        // A2 is "unsure" because one reply wrote "B?"; A3 keeps the majority D despite the
        // conflict; A4 has no readable vote.
        assertEquals(listOf("agreed" to 0, "unsure" to 1, "conflict" to 3, "missing" to null), a.map { it.status to it.value })
        // A1 holds a vote from each of the three non-blank replies, all choosing A.
        assertEquals(listOf(SmartPaste.Vote(0, 0, false), SmartPaste.Vote(1, 0, false), SmartPaste.Vote(2, 0, false)), a[0].votes)
        // In the first reply, the "?" marks question 2 unsure and the UNSURE line marks question 3
        // unsure; the line's entries for form C and NONE add no error.
        assertEquals(List(2) { listOf(true, false, false) }, listOf(a[1], a[2]).map { c -> c.votes.map { it.unsure } })
        // B1 splits one vote for A against one for B, so no value is chosen; the "Apple" answer is
        // not counted.
        assertEquals(listOf("conflict" to null, "agreed" to 3), b.map { it.status to it.value })
        assertEquals(listOf("3) A: question 4 has a letter outside the choices (E)", "3) A: question 4 appears more than once",
            "3) A: question 9 is outside 1-4", "3) B: question 1 is missing"), r.errors)
        // A reply listing one answer reports each other question of form A, and the absent form B,
        // as missing.
        assertEquals(listOf("A: question 2 is missing", "A: question 3 is missing", "A: question 4 is missing", "B: form is missing"),
            SmartPaste.review(listOf("FORM A: 1:A"), forms, 4).errors)
    }
}
