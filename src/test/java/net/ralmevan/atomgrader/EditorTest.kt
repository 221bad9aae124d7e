/*
 * Drives ExamEditorActivity under Robolectric and the Compose test rule to create, edit and refuse
 * exams. Each saved result is checked both in LocalData and in the payload the server returns on
 * sync. Every controller launched is added to opened. finished removes it once the activity ends,
 * and close tears down the rest and waits for the main looper to go idle. Two tests call the
 * editor's reshapedKeys directly, or check how grade and prefilled classroom are clamped on save.
 */
package net.ralmevan.atomgrader

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.util.Base64
import net.ralmevan.atomgrader.client.LocalData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val mapper = jacksonObjectMapper()
    private val opened = mutableListOf<ActivityController<*>>()
    private fun s(id: Int) = app.getString(id)
    private fun title() = compose.onNode(hasSetTextAction())
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Waits for at least i + 1 matching nodes, then clicks the i-th; a failed scroll is ignored so
     * nodes with no scrollable parent can still be clicked.
     */
    private fun tap(text: String, i: Int = 0) {
        until(text) { has(text) > i }
        compose.onAllNodesWithText(text)[i].run { runCatching { performScrollTo() }; performClick() }
    }
    /**
     * A dropdown shows its current value followed by " ▾", so it is opened by that text and then
     * the option is tapped.
     */
    private fun pick(current: String, option: String) { tap("$current ▾"); tap(option) }
    /**
     * Pass confirm = false when no confirmation dialog should appear, or when the test inspects
     * the dialog itself.
     */
    private fun saveEdit(confirm: Boolean = true) {
        tap(s(R.string.ui_b6d6d4d94b24))
        if (!confirm) return
        until("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    private fun until(what: String, ok: () -> Boolean) = compose.idleUntil(what, 300, ok)
    // Leaves no compose work queued, since Robolectric drops the main looper's queue between tests.
    @After fun close() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        until("idle") { shadowOf(Looper.getMainLooper()).isIdle }
    }
    private fun finished(c: ActivityController<*>) {
        until("finish") { c.get().isFinishing }
        c.pause().stop().destroy(); opened -= c
    }
    private fun open(intent: Intent) = Robolectric.buildActivity(ExamEditorActivity::class.java, intent).setup()
        .also { opened += it; until("editor") { has(s(R.string.exam_form_stage)) > 0 } }
    private fun edit(user: String) = open(Intent(app, ExamEditorActivity::class.java).putExtra("accountId", user).putExtra("examId", "E1"))
    /**
     * Seeds exam E1 for this user with one form, ten questions and four choices, plus any extra
     * fields.
     */
    private fun stored(user: String, vararg fields: Pair<String, Any>) = LocalData(app.filesDir.resolve("ATOMOMR"), user).apply {
        upsertExam(mapper.valueToTree(mapOf("id" to "E1", "title" to "Physics", "ownerTeacherID" to user, "modelCount" to 1,
            "questionCount" to 10, "choicesPerQuestion" to 4, *fields)))
    }
    /**
     * Joins the named fields with spaces so many values compare in one assertion.
     */
    private fun JsonNode.f(keys: String) = keys.split(" ").joinToString(" ") { path(it).asText() }
    /**
     * Matches exam ids without regard to case, then decodes the Base64 JSON payload.
     */
    private fun serverExam(id: String) = SessionHolder.api.sync(0).path("exams").first { it.path("id").asText().equals(id, true) }
        .let { mapper.readTree(Base64.getDecoder().decode(it.path("payload").asText())) }

    @Test
    fun createsAndEditsExamFromHome() {
        val user = TestAccounts.signedIn(app, freshProcess())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }
        until("home") { main.get().area == MainActivity.Area.Home && !main.get().loading }
        tap(s(R.string.atom_add_exam))
        // The editor is started from the intent that Home tried to start.
        val editor = open(shadowOf(main.get()).nextStartedActivityForResult.intent)
        title().performTextInput("Algebra")
        pick(s(R.string.ui_8977c09b1e42), s(R.string.ui_89b25dca90b5))
        pick("1", "5")
        repeat(10) { tap("+") }
        pick("4", "5")
        pick(s(R.string.ui_e24b2e347dca), s(R.string.atom_english))
        tap("B")
        pick(s(R.string.exam_form_student_writes), s(R.string.exam_form_student_number))
        // Six taps on the second "−" leave the visible classroom count at 4, as asserted below.
        repeat(6) { tap("−", 1) }
        compose.onNode(isToggleable()).performScrollTo().performClick()
        pick("01", "03")
        pick(s(R.string.exam_form_backup_none), s(R.string.exam_form_backup_vertical))
        tap(s(R.string.exam_form_create))
        finished(editor)
        val store = LocalData(app.filesDir.resolve("ATOMOMR"), user)
        val saved = store.exams().single()
        val id = saved.path("id").asText()
        // The local copy must equal the server copy field for field.
        assertEquals(saved, serverExam(id))
        assertEquals("Algebra primary 5 30 5 2 english true 4 3 oppositeVertical $user", saved.f("title schoolStage gradeLevel " +
            "questionCount choicesPerQuestion modelCount alphabet studentNumberEnabled defaultVisibleClassroomCount " +
            "defaultPrefilledClassroom backupCodePlacement ownerTeacherID"))
        // Each of the two forms gets a key slot for every one of the 30 questions.
        assertEquals(listOf(30, 30), saved["answerKeys"].map { it.size() })

        shadowOf(main.get()).receiveResult(editor.intent, Activity.RESULT_OK, null)
        // Index 4 of the primary grades is grade 5, where the new exam now appears.
        tap(app.resources.getStringArray(R.array.atom_primary_grades)[4])
        tap("Algebra")
        tap(s(R.string.ui_012d1e5aa2ed))
        val edit = open(shadowOf(main.get()).nextStartedActivityForResult.intent)
        // Switching to this stage brings grade 5 down to 3 in the assertion below.
        pick(s(R.string.ui_89b25dca90b5), s(R.string.ui_738e779fed76))
        // Five taps on "−" bring the question count from 30 to 25, and both keys shrink to match.
        repeat(5) { tap("−") }
        saveEdit()
        finished(edit)
        val edited = store.exams().single()
        // The edit keeps id, createdAt and owner while changing stage, grade and question count.
        assertEquals("$id ${saved["createdAt"]} $user middle 3 25", edited.f("id createdAt ownerTeacherID schoolStage gradeLevel questionCount"))
        assertEquals(listOf(25, 25), edited["answerKeys"].map { it.size() })
        assertEquals(edited, serverExam(id))
    }

    @Test
    fun savesNothingOnBlankTitleOrRefusedUpload() {
        val server = freshProcess()
        val user = TestAccounts.signedIn(app, server)
        val store = stored(user, "schoolStage" to "secondary", "gradeLevel" to 2)
        // The server now holds E1 under another account, and the upload below is refused.
        server.addExam(server.addEmailAccount("other@example.com", "other password"), store.exams().single())
        val before = store.exams()
        val editor = edit(user)
        title().performTextClearance()
        // A blank title only shows a toast, with no confirmation dialog.
        saveEdit(confirm = false)
        assertEquals(s(R.string.exam_form_need_name), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        title().performTextInput("Physics 2")
        saveEdit()
        until("refused") { ShadowToast.getTextOfLatestToast() == s(R.string.ui_7124fe36904c) }
        // After the refusal, local data is unchanged and the editor stays open.
        assertEquals(before, store.exams())
        assertFalse(editor.get().isFinishing)
        val refused = ShadowAlertDialog.getLatestAlertDialog()
        saveEdit(confirm = false)
        // Saving again must raise a new dialog, not reuse the refused one.
        until("asked again") { ShadowAlertDialog.getLatestAlertDialog() !== refused }
    }

    @Test
    fun reshapesAnswerKeys() {
        val keys = mapper.readTree("""[[0, 3, 4, "x"], [2]]""")
        // With three forms, three questions and four choices, 4 becomes null, the fourth entry is
        // cut off, and short or missing forms are padded with nulls.
        assertEquals(listOf(listOf(0, 3, null), listOf(2, null, null), listOf(null, null, null)),
            Robolectric.buildActivity(ExamEditorActivity::class.java).get().reshapedKeys(keys, 3, 3, 4))
    }

    @Test
    fun clampsGradeToStageAndPrefilledClassroomToVisibleOnes() {
        val user = TestAccounts.signedIn(app, freshProcess())
        val store = stored(user, "schoolStage" to "middle", "gradeLevel" to 5, "defaultVisibleClassroomCount" to 5, "defaultPrefilledClassroom" to 8)
        val first = edit(user)
        // Saving grade 5 with the stored stage shows a toast and no dialog.
        saveEdit(confirm = false)
        assertEquals(s(R.string.ui_01cefc35fb8b), ShadowToast.getTextOfLatestToast())
        pick(s(R.string.ui_738e779fed76), s(R.string.ui_89b25dca90b5))
        saveEdit()
        finished(first)
        // After the stage switch, grade 5 saves as is, and prefilled classroom 8 drops to the
        // visible count of 5.
        assertEquals("primary 5 5", store.exams()[0].f("schoolStage gradeLevel defaultPrefilledClassroom"))
        val second = edit(user)
        // Lowering visible classrooms from 5 to 2 pulls the prefilled classroom down to 2.
        repeat(3) { tap("−", 1) }
        repeat(3) { tap("+", 1) }
        saveEdit()
        finished(second)
        // Raising the count back to 5 leaves the prefilled classroom at 2.
        assertEquals("5 2", store.exams()[0].f("defaultVisibleClassroomCount defaultPrefilledClassroom"))
    }
}
