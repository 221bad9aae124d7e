/*
 * Checks Excel export of exam results, both through the app's export dialog and by calling
 * ResultsWorkbook directly. Book unzips the xlsx bytes and parses the styles part and the first
 * sheet with DOM. It maps each cell's style index through cellXfs to a fill colour and classifies
 * that colour as right or wrong, which gives a dense grid of cell text plus a tone string for
 * chosen columns. The dialog test saves scanned records into LocalData and opens the exam through
 * Home and the grade screen. It then exports with different option taps, answers the
 * create-document request with a file or a cancel, and compares rows, tones and image anchors. The
 * second test writes a workbook straight to memory to check special marks, score clamping, review
 * flags and column names.
 */
package net.ralmevan.atomgrader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import net.ralmevan.atomgrader.client.LocalData
import net.ralmevan.atomgrader.client.ResultsSort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.w3c.dom.Element

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Model A's key is i % 4 and model B's key cycles 1,1,0,2. With four questions that gives A =
     * 0,1,2,3 and B = 1,1,0,2, which appear as ABCD and BBAC in the key rows.
     */
    private fun exam(questions: Int = 4): JsonNode = jacksonObjectMapper().valueToTree(mapOf("id" to "exam-export", "title" to "Biology test",
        "schoolStage" to "secondary", "gradeLevel" to 2, "modelCount" to 2, "questionCount" to questions, "choicesPerQuestion" to 4,
        "answerKeys" to listOf(List(questions) { it % 4 }, List(questions) { listOf(1, 1, 0, 2)[it % 4] })))

    /** The workbook's first sheet as text rows; tones gives each cell's fill: R right (green), W wrong (red), - none. */
    private class Book(bytes: ByteArray) {
        // Every zip entry is read whole into a map from part name to bytes; readBytes on a
        // ZipInputStream stops at the end of the current entry.
        private val parts = ZipInputStream(bytes.inputStream()).use { zip -> generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() } }
        private fun xml(name: String) = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(parts.getValue(name).inputStream()).documentElement
        private fun Element.all(tag: String) = getElementsByTagName(tag).let { list -> List(list.length) { list.item(it) as Element } }
        // Each fill's foreground rgb, or null when it has none; the list position is the fillId.
        private val fills = xml("xl/styles.xml").all("fill").map { it.all("fgColor").firstOrNull()?.getAttribute("rgb") }
        // Each cell format's fill, so a cell's style number s indexes this list directly.
        private val xfs = xml("xl/styles.xml").all("cellXfs").single().all("xf").map { fills[it.getAttribute("fillId").toInt()] }
        private val cells = xml("xl/worksheets/sheet1.xml").all("c").associate { c ->
            val ref = c.getAttribute("r")
            // Column letters become a zero-based index: "AB" gives (1*26+2)-1 = 27, and "A" gives
            // 0.
            val col = ref.takeWhile(Char::isLetter).fold(0) { n, l -> n * 26 + (l - 'A' + 1) } - 1
            (ref.dropWhile(Char::isLetter).toInt() - 1 to col) to (c.textContent to xfs[c.getAttribute("s").ifEmpty { "0" }.toInt()]?.let {
                // The rgb is ARGB hex, so characters 2 to 3 are red and 4 to 5 are green. For
                // example, "FF20C040" has green 0xC0 above red 0x20 and gives R. A cell with no
                // fill gets no tone and later prints as '-'.
                if (it.substring(4, 6).toInt(16) > it.substring(2, 4).toInt(16)) 'R' else 'W' })
        }
        private val width = cells.keys.maxOf { it.second } + 1
        // Missing cells become empty strings, so every row has the same width.
        val rows = List(cells.keys.maxOf { it.first } + 1) { r -> List(width) { cells[r to it]?.first ?: "" } }
        fun tones(row: Int, columns: IntRange) = columns.joinToString("") { "${cells[row to it]?.second ?: '-'}" }
        // Drawing anchor rows are zero-based, so row 1 is the first row below the header.
        fun imageRows() = xml("xl/drawings/drawing1.xml").all("xdr:row").map { it.textContent.toInt() }
    }

    /** One cell per character, a space for an empty cell. */
    private fun l(cells: String) = cells.map { if (it == ' ') "" else "$it" }
    private fun until(what: String, ok: () -> Boolean) = compose.idleUntil(what, 500, ok)
    private fun tap(text: String, scroll: Boolean = true) {
        // The node is waited for first, because the dialog content may appear only after
        // recomposition.
        until(text) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }

    @Test
    fun excelRowExportsLatestScanPerStudentInEachModeAndCancelWritesNothing() {
        val user = TestAccounts.signedIn(app)
        val store = LocalData(File(app.filesDir, "ATOMOMR"), user)
        val exam = exam().also(store::upsertExam)
        TestRecords.save(store, exam, listOf(0, 0, 0, 0), classroom = 1, number = 3, createdAt = 690_000_000.0)
        // Two scans of class 1, student 3: the later createdAt (answers 0,1,2,3) is the one
        // exported, and the all-zero scan is dropped.
        TestRecords.save(store, exam, listOf(0, 1, 2, 3), classroom = 1, number = 3, createdAt = 700_000_000.0)
        TestRecords.save(store, exam, listOf(1, 1, 0, 0), form = 1, classroom = 1, number = 5)
        // The "m" mark prints as m and the null mark as an empty cell, which gives "Bm D".
        TestRecords.save(store, exam, listOf(1, "m", null, 3), classroom = 2, number = 1)
        TestRecords.save(store, exam, listOf(1, 1, 0, 2), form = 1, classroom = 2, number = 2)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun s(id: Int, vararg args: Any) = main.getString(id, *args)
        // Under Arabic the grade name comes from the names array at index 1, which is grade 2;
        // otherwise it is formatted from the stage label and the number.
        tap(if (main.resources.configuration.locales[0].language == "ar") main.resources.getStringArray(R.array.atom_secondary_grades)[1]
            else s(R.string.atom_grade_name, s(R.string.ui_8977c09b1e42), 2))
        tap("Biology test")
        val dir = File(app.cacheDir, "chosen").apply { mkdirs() }
        fun export(choices: List<Int>, into: File?): Book? {
            tap(s(R.string.atom_export_excel))
            // The repeats note is formatted with 1 because one student has two scans.
            until("repeats note") { compose.onAllNodes(hasText(s(R.string.export_repeats_note, 1))).fetchSemanticsNodes().isNotEmpty() }
            choices.forEach { tap(s(it)) }
            tap(s(R.string.email_save), scroll = false)
            val request = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            // A null file stands for the user cancelling the picker; otherwise the chosen file's
            // URI is returned as the result data.
            shadowOf(main).receiveResult(request.intent, if (into == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, into?.let { Intent().setData(Uri.fromFile(it)) })
            // After a cancel the main looper is idled so any pending write would run before the
            // directory is checked.
            if (into == null) return null.also { shadowOf(Looper.getMainLooper()).idle() }
            until("exported") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(s(R.string.atom_exported), ShadowToast.getTextOfLatestToast())
            // Resetting the toast makes the next export's wait depend on a new toast.
            ShadowToast.reset()
            return Book(into.readBytes())
        }
        val head = listOf(R.string.atom_student_number, R.string.atom_student_name, R.string.export_col_stage, R.string.export_col_grade,
            R.string.export_col_class, R.string.export_col_form, R.string.atom_correct, R.string.atom_total).map { s(it) }
        val stage = s(R.string.ui_8977c09b1e42)
        // The fixed columns run from 0 to 8: number, empty name, stage, grade "2", class, form,
        // correct, total "4" and review.
        fun student(number: Int, classroom: Int, form: String, correct: Int, review: String = "") =
            listOf("$number", "", stage, "2", "$classroom", form, "$correct", "4", review)
        // Student 1 of class 2 answers 1,m,blank,3 against model A (0,1,2,3), so only the last
        // answer is right; that row carries the review cell.
        val r3 = student(3, 1, "A", 4); val r5 = student(5, 1, "B", 3); val r1 = student(1, 2, "A", 1, s(R.string.export_review_cell)); val r2 = student(2, 2, "B", 4)
        val keys = listOf("A", "B").map { listOf("", s(R.string.export_key_label), "", "", "", it, "", "4", "") }
        // Columns 9 to 12 hold the four answers after the nine fixed columns.
        val answers = 9..12

        val colored = export(emptyList(), File(dir, "colored.xlsx"))!!
        // The header labels the answers 1 to 4 after a blank review heading. Rows follow the
        // default order r3, r5, r1, r2, and the two key rows come last.
        assertEquals(listOf(head + l(" 1234"), r3 + l("ABCD"), r5 + l("BBAA"), r1 + l("Bm D"), r2 + l("BBAC"), keys[0] + l("ABCD"), keys[1] + l("BBAC")), colored.rows)
        // Student 5 answers BBAA against model B's BBAC, giving RRRW. Row 3 gives WWWR because m
        // and blank count as wrong. Row 5 is a key row and has no fill.
        assertEquals(listOf("RRRR", "RRRW", "WWWR", "RRRR", "----"), (1..5).map { colored.tones(it, answers) })

        val binary = export(listOf(R.string.export_mode_binary, R.string.export_sort_class), File(dir, "binary.xlsx"))!!
        // In binary mode answers become 1 or 0 while key rows keep their letters, and sorting by
        // class yields r3, r5, r2, r1.
        assertEquals(listOf(r3 + l("1111"), r5 + l("1110"), r2 + l("1111"), r1 + l("0001"), keys[0] + l("ABCD"), keys[1] + l("BBAC")), binary.rows.drop(1))
        assertEquals("----", binary.tones(4, answers))

        // Leaving out answers and adding name images inserts an empty image column after the name.
        // Sorting by grade orders rows by correct count: 4, 4, 3, 1.
        val gradesOnly = export(listOf(R.string.export_include_answers, R.string.export_name_images, R.string.export_sort_grade), File(dir, "grades.xlsx"))!!
        val withImage = { row: List<String> -> row.take(2) + "" + row.drop(2) }
        assertEquals(listOf(withImage(head) + "", withImage(r3), withImage(r2), withImage(r5), withImage(r1)), gradesOnly.rows)
        assertEquals(listOf(1, 2, 3, 4), gradesOnly.imageRows())

        // A cancelled export must leave the set of files unchanged and show no toast.
        val written = dir.list()!!.toSet()
        assertNull(export(emptyList(), null))
        assertEquals(written, dir.list()!!.toSet()); assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun workbookMarksSpecialAnswersClampsAdjustedScoresFlagsReviewAndNamesColumnsPastZ() {
        val user = TestAccounts.signedIn(app)
        val store = LocalData(File(app.filesDir, "ATOMOMR"), user)
        // Thirty questions make 9 + 30 = 39 columns, so the last answer sits at index 38 ("AM"),
        // past Z.
        val exam = exam(30)
        // Marks are padded with nulls to 30. The saved record's grade then gets a manual
        // adjustment and a review-approved flag.
        fun record(marks: List<Any?>, number: Int, adjust: Int, approved: Boolean) =
            (TestRecords.save(store, exam, marks + List(30 - marks.size) { null }, number = number, nameImage = false) as ObjectNode)
                .apply { withObject("grade").put("manualAdjustment", adjust).put("reviewApproved", approved) }
        // The first record matches 2 answers and adds 2, giving 4, and is not approved, so it
        // shows "Check". The second matches 2 (m counts wrong) and subtracts 5, which is clamped
        // to 0, and is approved.
        val results = listOf(record(listOf("?", 1, 2), 1, 2, false), record(listOf(0, "m", 2), 2, -5, true))
        val labels = ExportLabels("No", "Name", "Stage", "Grade", "Class", "Form", "Correct", "Total", "Key", "Check", mapOf("secondary" to "Sec"))
        fun book(binary: Boolean) = Book(ByteArrayOutputStream().also { ResultsWorkbook.write(it, labels, exam, results, ExportOptions(binary = binary)) }.toByteArray())
        val colored = book(false); val binary = book(true)
        assertEquals(listOf("1", "", "Sec", "2", "1", "A", "4", "30", "Check") + l("?BC "), colored.rows[1].take(13))
        assertEquals(listOf("2", "", "Sec", "2", "1", "A", "0", "30", "") + l("AmC "), colored.rows[2].take(13))
        assertEquals("WRRW", colored.tones(1, 9..12))
        assertEquals(listOf(l("0110"), l("1010")), binary.rows.subList(1, 3).map { it.subList(9, 13) })
        // Question 30 has index 29. Model A's key is 29 % 4 = 1 and model B's key is
        // listOf(1,1,0,2)[1] = 1, so both key rows show B.
        assertEquals(listOf("30", "B", "B"), listOf(0, 3, 4).map { colored.rows[it][38] })
        // Names are zero-based in bijective base 26: 25 gives Z, 26 gives AA, 701 gives ZZ and 702
        // gives AAA.
        assertEquals(listOf("A", "Z", "AA", "AZ", "BA", "ZZ", "AAA"), listOf(0, 25, 26, 51, 52, 701, 702).map(ResultsSort::columnName))
    }
}
