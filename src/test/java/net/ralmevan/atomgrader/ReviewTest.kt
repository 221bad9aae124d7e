/*
 * Exercises the paper list and ReviewActivity through Compose semantics queries. The first test
 * seeds two rosters and two saved records, goes from the grade tile to an exam's paper list, opens
 * review for the unnamed paper, and edits classroom, roster student, adjustment and a toggle. It
 * checks both the stored record and the refreshed row, then shows that an invalid student number
 * blocks saving. The second test checks which record fields updateRecord refuses to change and
 * that the adjustment buttons clamp the shown score between zero and the question count. Most
 * steps go through tap and pick, which first wait through until for the node to appear.
 */
package net.ralmevan.atomgrader

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import net.ralmevan.atomgrader.client.LocalData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Formats a string resource with arguments, so the expected labels follow the test locale.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Two forms of five questions with four choices; form A's key is 0,1,2,3,0 and form B's is
     * 3,2,1,0,3.
     */
    private fun exam(id: String, title: String): JsonNode = jacksonObjectMapper().valueToTree(mapOf("id" to id, "title" to title,
        "schoolStage" to "secondary", "gradeLevel" to 2, "modelCount" to 2, "questionCount" to 5, "choicesPerQuestion" to 4,
        "answerKeys" to listOf(listOf(0, 1, 2, 3, 0), listOf(3, 2, 1, 0, 3))))

    /**
     * Waits through idleUntil, with a limit of 500, until ok holds, and names the wait with what.
     */
    private fun until(what: String, ok: () -> Boolean) = compose.idleUntil(what, 500, ok)
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits for the node, then scrolls it into view before clicking, because list items may start
     * off screen; onNode needs exactly one match, so each matcher must be unique.
     */
    private fun tap(matcher: SemanticsMatcher) { until("$matcher") { shown(matcher) }; compose.onNode(matcher).performScrollTo().performClick() }
    private fun tap(text: String) = tap(hasText(text))
    /**
     * Clicks the text only inside a popup, so the dropdown item is chosen rather than a field
     * label with the same text.
     */
    private fun pick(item: String) { until(item) { shown(hasText(item)) }; compose.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick() }

    /**
     * Builds ReviewActivity from the intent and treats the edit-student button as the sign that it
     * has composed.
     */
    private fun review(intent: Intent): ActivityController<ReviewActivity> = Robolectric.buildActivity(ReviewActivity::class.java, intent).setup()
        .also { until("review") { shown(hasText(s(R.string.atom_edit_student))) } }

    @Test
    fun papersListOpensReviewWhoseSaveStoresRosterStudentAdjustmentAndApproval() {
        val server = TestAccounts.server()
        val user = TestAccounts.signedIn(app, server)
        // Two rosters share stage and grade: classroom 2 has two students and classroom 3 has one,
        // so only classroom 2's names should be offered once classroom 2 is picked.
        for ((classroom, students) in listOf(2 to listOf(9 to "Omar Nasser", 7 to "Sara Ali"), 3 to listOf(5 to "Other Class")))
            server.addRoster(user, mapOf("id" to "r$classroom", "schoolStage" to "secondary", "gradeLevel" to 2, "classroom" to classroom,
                "students" to students.map { mapOf("number" to it.first, "name" to it.second) }))
        val store = LocalData(File(app.filesDir, "ATOMOMR"), user)
        val quiz = exam("exam-review", "Chemistry quiz").also(store::upsertExam)
        store.upsertExam(exam("exam-empty", "Empty quiz"))
        // Against form A's key 0,1,2,3,0, the answers 0,1,2 match and the fourth and fifth entries
        // (null and "m") do not, so the row shows 3 / 5.
        val first = TestRecords.save(store, quiz, listOf(0, 1, 2, null, "m"))
        // Against form B's key 3,2,1,0,3, the answers 3,2,0,1,1 match only on the first two
        // questions, so the row shows 2 / 5.
        TestRecords.save(store, quiz, listOf(3, 2, 0, 1, 1), form = 1, number = 4, name = "Lina Haddad", createdAt = 710_000_000.0)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val locale = main.resources.configuration.locales[0]
        // The grade tile label depends on the locale: Arabic uses the second entry of the
        // secondary grade array, and other languages format the grade name.
        tap(if (locale.language == "ar") main.resources.getStringArray(R.array.atom_secondary_grades)[1]
            else s(R.string.atom_grade_name, s(R.string.ui_8977c09b1e42), 2))
        val papers = s(R.string.ui_309934a0dd73); val unnamed = s(R.string.ui_84f0d9656aae)
        // Opens the empty exam first to see the empty hint, then presses back twice to return to
        // the grade list.
        tap("Empty quiz"); tap(papers)
        until("empty hint") { shown(hasText(s(R.string.ui_0bd12b9a8e8d))) }
        val back = hasContentDescription(s(R.string.ui_2f8006e3915c))
        repeat(2) { until("back") { shown(back) }; compose.onNode(back).performClick() }
        tap("Chemistry quiz"); tap(papers)
        fun row(name: String, at: Double, form: String, score: String) = hasText(name) and hasText(s(R.string.atom_form, form)) and
            // createdAt is offset by 978307200 seconds from Unix time, so for example 700000000
            // becomes 1678307200 seconds, or 1678307200000 ms, before formatting.
            hasText(score) and hasText(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(((at + 978307200) * 1000).toLong())))
        // Uses the form letters of the locale: Arabic letters in Arabic, otherwise A and B.
        val letters = if (locale.language == "ar") "\u0623\u0628" else "AB"
        until("papers") { shown(row(unnamed, 700_000_000.0, "${letters[0]}", "3 / 5")) &&
            shown(row("Lina Haddad", 710_000_000.0, "${letters[1]}", "2 / 5")) }
        // The thumbnail loader is invoked directly on the first record and must return an image
        // 320 wide.
        assertEquals(320, runBlocking { PaperThumbnailLoader(main)(first) }!!.width)

        tap(unnamed)
        // Review is started for a result, so the intent is read from the pending request and the
        // activity is built by hand.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ReviewActivity::class.java.name, request.intent.component?.className)
        val opened = review(request.intent)
        until("picture and name image") { shown(hasContentDescription(s(R.string.ui_98a2a2653a8a))) && shown(hasContentDescription(s(R.string.atom_student_name))) }
        tap(s(R.string.atom_edit_student))
        // Changes the field currently showing 1 to 2, which is the classroom expected in the
        // stored record below.
        tap("${s(R.string.ui_fe5ae465ab00)}: 1"); pick("2")
        // This field shows its own label as its value because nothing is chosen yet; opening it
        // must list classroom 2's roster and nothing from classroom 3.
        tap("${s(R.string.ui_0b776dd19bc5)}: ${s(R.string.ui_0b776dd19bc5)}")
        until("roster") { shown(hasText("9 \u00b7 Omar Nasser")) }
        assertFalse(shown(hasText("5 \u00b7 Other Class")))
        pick("7 \u00b7 Sara Ali")
        // Pressing + sets the adjustment to 1, and the first toggleable node is flipped; these
        // show up below as manualAdjustment 1 and reviewApproved true.
        tap("+"); compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        tap(s(R.string.ui_1b9cc26372a9))
        until("saved and closed") { opened.get().isFinishing }
        val saved = store.records().single { it.path("id") == first.path("id") }
        assertEquals(listOf("2", "7", "Sara Ali", "confirmed", "1", "true"), listOf("classroom", "studentNumber", "studentName", "studentDataStatus")
            .map { saved.path(it).asText() } + listOf("manualAdjustment", "reviewApproved").map { saved.path("grade").path(it).asText() })
        opened.pause().stop().destroy()
        // The result is delivered as cancelled, yet the list must still refresh from storage: 3
        // correct plus the adjustment of 1 gives 4 / 5.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        until("new score") { shown(row("Sara Ali", 700_000_000.0, "${letters[0]}", "4 / 5")) }

        // A snapshot taken before the failing save, so the test can show that storage did not
        // change.
        val before = store.records()
        tap("Lina Haddad")
        val other = review(shadowOf(main).nextStartedActivityForResult.intent)
        tap(s(R.string.atom_edit_student))
        // 100 is rejected as a student number: the error appears, the activity stays open and the
        // stored records equal the snapshot.
        compose.onNode(hasSetTextAction() and hasText(s(R.string.atom_student_number))).performScrollTo().performTextReplacement("100")
        tap(s(R.string.ui_1b9cc26372a9))
        until("number error") { shown(hasText(s(R.string.ui_2b21abfbceb3))) }
        assertFalse(other.get().isFinishing)
        assertEquals(before, store.records())
    }

    @Test
    fun updateRecordKeepsFixedFieldsAndAdjustmentStaysWithinZeroToTotal() {
        val user = TestAccounts.signedIn(app)
        val store = LocalData(File(app.filesDir, "ATOMOMR"), user)
        val quiz = exam("exam-bounds", "Bounds")
        // The answers 0,1,2,0,1 against form A's key 0,1,2,3,0 give three correct, the base for
        // the saved adjustment below.
        val record = TestRecords.save(store, quiz, listOf(0, 1, 2, 0, 1), nameImage = false) as ObjectNode
        // Each fixed field is changed together with an allowed studentName change and must still
        // throw, so a valid edit cannot carry a fixed-field change with it.
        for (field in listOf("examID", "createdAt", "originalFile", "reviewFile", "studentInfoFile"))
            assertThrows(IllegalArgumentException::class.java) { store.updateRecord(record.deepCopy().put("studentName", "New").put(field, "x.jpg")) }
        // An unknown id throws as well, and after all of these failures the store still holds only
        // the original record.
        assertThrows(IllegalArgumentException::class.java) { store.updateRecord(record.deepCopy().put("id", "UNKNOWN")) }
        assertEquals(listOf(record), store.records())
        store.updateRecord(record.deepCopy().put("studentName", "Kept").apply { withObject("grade").put("manualAdjustment", 1) })
        assertEquals("Kept", store.records().single().path("studentName").asText())

        // 3 of 5 detected, saved +1: the buttons stop at +2 (5 / 5) and -3 (0 / 5), not shifted by the saved adjustment.
        val opened = review(Intent(app, ReviewActivity::class.java).putExtra("accountId", user).putExtra("recordId", record.path("id").asText()))
        val form = if (opened.get().resources.configuration.locales[0].language == "ar") "\u0623" else "A"
        // Builds the expected score text for the form and waits for it; 3 detected plus the saved
        // adjustment of 1 first shows 4.
        fun score(correct: Int) = opened.get().getString(R.string.atom_review_score, correct, 5, form).let { until(it) { shown(hasText(it)) } }
        score(4)
        tap("+"); score(5); compose.onNodeWithText("+").assertIsNotEnabled()
        // Five presses of - take the adjustment from +2 down to -3.
        repeat(5) { tap("-") }; score(0); compose.onNodeWithText("-").assertIsNotEnabled()
        opened.pause().stop().destroy()
    }
}
