/*
 * Robolectric tests for printable answer sheets. The first test drives MainActivity from a grade
 * row to an exam, exports an SVG and a PDF through ACTION_CREATE_DOCUMENT, and checks the exported
 * bubbles, numbers and code bars against the geometry SheetSpecLoader gives for the same exam. It
 * also checks that a cancelled export writes nothing and that printing passes the chosen PDF byte
 * for byte to the adapter caught by PrintSpoolerShadow. The other tests check, for three exam
 * shapes, that the loader's positions match where PrintableSheet draws, and that PrintableSheet
 * refuses unsupported sheets before writing any byte. All coordinates are compared through key(),
 * which rounds to tenths.
 */
package net.ralmevan.atomgrader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.roundToLong
import net.ralmevan.atomgrader.omr.BackupCodePlacement
import net.ralmevan.atomgrader.omr.ChoiceAlphabet
import net.ralmevan.atomgrader.omr.Exam
import net.ralmevan.atomgrader.omr.Point
import net.ralmevan.atomgrader.omr.Rect
import net.ralmevan.atomgrader.omr.SchoolStage
import net.ralmevan.atomgrader.omr.SheetSpecLoader
import net.ralmevan.atomgrader.omr.SideSheetCode
import net.ralmevan.atomgrader.stubs.PdfDocumentStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.w3c.dom.Element

/** Stands in for the print spooler: keeps the adapters handed to PrintManager. */
@Implements(PrintManager::class)
class PrintSpoolerShadow {
    /**
     * Returns no print job and stores the adapter in the companion, where the test reads it after
     * tapping the print row.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? = null.also { handed = adapter }
    /**
     * Lives in the companion, so it outlasts a single test; the print check sets it to null first,
     * so a stale adapter cannot pass.
     */
    companion object { var handed: PrintDocumentAdapter? = null }
}

/**
 * NATIVE graphics makes drawing real, and the two shadows replace PdfDocument and the print
 * spooler for every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfDocumentStandIn::class, PrintSpoolerShadow::class])
class SheetsTest {
    /**
     * An empty rule, because activities are started with Robolectric.buildActivity rather than by
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Resolves every spec name the loader asks for inside the app's sheet-spec asset folder.
     */
    private val loader = SheetSpecLoader { app.assets.open("sheet-spec/$it") }

    /**
     * Indexes an exported SVG by key() of its coordinates, so the spec's Double positions find the
     * drawn element despite number formatting; if two elements share a key, associate keeps the
     * last.
     */
    private class Svg(bytes: ByteArray) {
        private val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bytes.inputStream())
        /**
         * Finds every element with the tag anywhere in the document, in document order.
         */
        private fun all(tag: String) = doc.getElementsByTagName(tag).let { list -> List(list.length) { list.item(it) as Element } }
        private fun Element.n(name: String) = getAttribute(name).toDouble()
        /**
         * Text content paired with its x/y anchor, duplicates kept.
         */
        val texts = all("text").map { it.textContent to Point(it.n("x"), it.n("y")) }
        val fills = all("circle").associate { key(it.n("cx"), it.n("cy")) to it.getAttribute("fill") }
        val rects = all("rect").associate { key(it.n("x"), it.n("y"), it.n("width"), it.n("height")) to it.getAttribute("fill") }
    }

    /**
     * Polls up to 500 rounds, 20 ms apart, idling the main looper and Compose each round, and
     * clicks as soon as the text is present; onNodeWithText then needs exactly one match.
     */
    private fun tap(text: String) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle()
            if (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()) { compose.onNodeWithText(text).performClick(); return }
            Thread.sleep(20)
        }
        throw AssertionError("never shown: $text")
    }

    @Test
    fun examScreenWritesFormBSheetsCancelWritesNothingAndPrintHandsThePdfOver() {
        val server = TestAccounts.server()
        val user = TestAccounts.signedIn(app, server)
        // Two forms of 40 questions, each key being q % 4 (0, 1, 2, 3, 0, …); gradeLevel 2 and
        // defaultPrefilledClassroom 4 decide which grade and classroom bubbles the sheet fills.
        val doc = mapOf("id" to "exam-sheets", "title" to "Physics midterm", "schoolStage" to "secondary", "gradeLevel" to 2,
            "modelCount" to 2, "questionCount" to 40, "choicesPerQuestion" to 4, "answerKeys" to List(2) { List(40) { q -> q % 4 } },
            "layoutVersion" to "academicV5RTL", "ownerTeacherID" to user, "defaultVisibleClassroomCount" to 6, "defaultPrefilledClassroom" to 4)
        // Added before MainActivity starts so the exam list loads it.
        server.addExam(user, doc)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The grade row's label depends on locale: in Arabic it is index 1 of the secondary grades
        // array, otherwise atom_grade_name formatted with 2, both matching gradeLevel 2.
        tap(if (main.resources.configuration.locales[0].language == "ar") main.resources.getStringArray(R.array.atom_secondary_grades)[1]
            else main.getString(R.string.atom_grade_name, main.getString(R.string.ui_8977c09b1e42), 2))
        tap("Physics midterm")
        val dir = File(app.cacheDir, "chosen").apply { mkdirs() }
        // Taps a row, picks form "2" when a sheet is being created, then answers the picker
        // request with the file (RESULT_OK) or with RESULT_CANCELED and no data when result is
        // null.
        fun choose(row: Int, action: String, result: File?) {
            compose.onNodeWithText(main.getString(row)).performScrollTo().performClick()
            // Restricting the match to a dialog descendant keeps the click off any other "2" text
            // on screen.
            if (action == Intent.ACTION_CREATE_DOCUMENT) compose.onNode(hasText("2") and hasAnyAncestor(isDialog())).performClick()
            val request = shadowOf(main).nextStartedActivityForResult
            assertEquals(action, request.intent.action)
            shadowOf(main).receiveResult(request.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                result?.let { Intent().setData(Uri.fromFile(it)) })
            shadowOf(Looper.getMainLooper()).idle()
        }
        val svgFile = File(dir, "sheet.svg"); val pdfFile = File(dir, "sheet.pdf")
        for ((format, file) in listOf(SheetFormat.Svg to svgFile, SheetFormat.Pdf to pdfFile)) {
            choose(format.label, Intent.ACTION_CREATE_DOCUMENT, file)
            // Sleeps and idles while no toast exists; once one appears, the remaining rounds do
            // nothing.
            repeat(500) { if (ShadowToast.getTextOfLatestToast() == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
            assertEquals(main.getString(R.string.atom_exported), ShadowToast.getTextOfLatestToast())
            // Cleared so the next format, and the cancel check later, see only their own toasts.
            ShadowToast.reset()
        }
        // Rebuilds the scan exam from the same map, so the loader yields the geometry the sheet
        // was drawn from.
        val exam = jacksonObjectMapper().valueToTree<JsonNode>(doc).toScanExam()
        val spec = loader.load(exam)
        val svg = Svg(svgFile.readBytes())
        assertTrue(svg.texts.any { it.first == "Physics midterm" })
        // Exactly three black circles: form index 1 (form "2" picked), grade index 1 (gradeLevel
        // 2) and classroom index 3 (prefilled classroom 4).
        assertEquals(setOf(spec.form[1].key(), spec.grade[1].key(), spec.classroom[3].key()), svg.fills.filterValues { it == "black" }.keys)
        assertEquals(40, spec.answers.size)
        // Each answer bubble is white, and the number q + 1 sits on the row's rounded y, left of
        // its first bubble.
        spec.answers.forEachIndexed { q, row ->
            assertEquals(List(4) { "white" }, row.map { svg.fills[it.key()] })
            assertTrue(svg.texts.any { (text, at) -> text == "${q + 1}" && key(at.y) == key(row[0].y) && at.x < row[0].x })
        }
        // Code bits for form index 1, the form picked; a set bit must draw the bar's thick
        // rectangle, a clear bit the plain one.
        val bits = SideSheetCode.bits(exam.identity(), 1)
        spec.codeBars.forEach { assertEquals("rgb(0,0,0)", svg.rects[(if (bits[it.bit]) it.thickRect else it.rect).key()]) }
        // ISO-8859-1 maps each byte to one char, so binary PDF streams survive the conversion and
        // text searches work.
        val pdf = pdfFile.readBytes().toString(Charsets.ISO_8859_1)
        // 595 × 842 points is A4 in PDF units.
        assertTrue(pdf.startsWith("%PDF-") && pdf.endsWith("%%EOF\n") && "/MediaBox [0 0 595 842]" in pdf)
        // The \b stops "/Type /Pages" from counting, so this requires exactly one page object.
        assertEquals(1, Regex("/Type /Page\\b").findAll(pdf).count())

        // Snapshot before the cancelled export; afterward the same names must remain and no toast
        // must appear.
        val written = dir.list()!!.toSet()
        choose(SheetFormat.Svg.label, Intent.ACTION_CREATE_DOCUMENT, null)
        assertNull(main.pendingSheet)
        assertEquals(written, dir.list()!!.toSet()); assertNull(ShadowToast.getTextOfLatestToast())

        PrintSpoolerShadow.handed = null
        // The print row opens an existing document rather than creating one; the chosen file is
        // the PDF exported above.
        choose(R.string.atom_print_pdf, Intent.ACTION_OPEN_DOCUMENT, pdfFile)
        val spooled = File(dir, "spooled.pdf")
        // A null failure and identical bytes show the adapter copies the chosen PDF unchanged.
        assertNull(spool(PrintSpoolerShadow.handed!!, spooled))
        assertArrayEquals(pdfFile.readBytes(), spooled.readBytes())
        // A file that does not exist must be reported as pdf_read_error through onWriteFailed.
        assertEquals(main.getString(R.string.pdf_read_error), spool(PdfPrintAdapter(main, Uri.fromFile(File(dir, "gone.pdf"))), spooled))
    }

    /** Writes the adapter's document to [into] as the spooler would; gives the failure message, if any. */
    private fun spool(adapter: PrintDocumentAdapter, into: File): CharSequence? {
        var failure: CharSequence? = null
        // Create plus truncate discards the previous spool output; use closes the descriptor once
        // onWrite returns.
        ParcelFileDescriptor.open(into, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use {
            // Asks for all pages with no cancellation signal; only failure is captured, and
            // success leaves failure null.
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, null, object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFailed(error: CharSequence?) { failure = error }
            })
        }
        return failure
    }

    @Test
    fun loaderReadsAnchorsBoxAndBubblesWhereTheSheetPrintsThem() {
        // Three shapes: English letters with four forms and student numbers; 100 questions of five
        // choices with the opposite vertical backup code; one question with the bottom horizontal
        // code and one classroom.
        for (exam in listOf(
            Exam(title = "Numbers", questionCount = 40, choicesPerQuestion = 4, alphabet = ChoiceAlphabet.english, modelCount = 4, studentNumberEnabled = true),
            Exam(title = "Names", questionCount = 100, choicesPerQuestion = 5, modelCount = 2, schoolStage = SchoolStage.primary,
                backupCodePlacement = BackupCodePlacement.oppositeVertical, defaultVisibleClassroomCount = 3),
            Exam(title = "Bottom", questionCount = 1, choicesPerQuestion = 4, alphabet = ChoiceAlphabet.english, modelCount = 1, schoolStage = SchoolStage.middle,
                studentNumberEnabled = true, backupCodePlacement = BackupCodePlacement.bottomHorizontal, defaultVisibleClassroomCount = 1))) {
            val spec = loader.load(exam)
            // Draws form 0 as SVG into memory; nothing is written to disk.
            val svg = Svg(ByteArrayOutputStream().also { PrintableSheet(app.assets, exam, 0).write(it, SheetFormat.Svg) }.toByteArray())
            val (tl, tr, br, bl) = spec.corners
            // Equal keys mean tl.y = tr.y, tr.x = br.x, br.y = bl.y and bl.x = tl.x, so the
            // anchors form an axis-aligned rectangle; the inequalities fix its orientation.
            assertTrue(key(tl.y, tr.x, br.y, bl.x) == key(tr.y, br.x, bl.y, tl.x) && tl.x < tr.x && tl.y < bl.y)
            // Each anchor is a black square of its own size centred on its corner.
            spec.corners.zip(spec.anchorSizes).forEach { (c, s) -> assertEquals("rgb(0,0,0)", svg.rects[Rect(c.x - s / 2, c.y - s / 2, s, s).key()]) }
            assertEquals("none", svg.rects[spec.studentInfo.key()])
            val name = if (exam.alphabet == ChoiceAlphabet.english) "Name" else "الاسم"
            // single demands exactly one text node per label; the name label must fall inside the
            // info box (edges inclusive) and the title outside it.
            assertEquals(listOf(true, false), listOf(name, exam.title).map { t -> svg.texts.single { it.first == t }.second.inside(spec.studentInfo) })
            // Student number bubbles are split into rows of ten.
            val rows = listOf(spec.form, spec.grade, spec.classroom) + spec.student.chunked(10)
            // The form row holds 4 bubbles for each of these exams whatever modelCount is, and
            // student rows exist only when student numbers are enabled.
            assertEquals(listOf(4, exam.schoolStage.gradeCount, exam.defaultVisibleClassroomCount) + if (exam.studentNumberEnabled) listOf(10, 10) else emptyList(),
                rows.map { it.size })
            assertEquals(List(exam.questionCount) { exam.choicesPerQuestion }, spec.answers.map { it.size })
            for (row in rows + spec.answers) {
                // Every bubble must be drawn as a circle and share the first bubble's rounded y;
                // the next check demands left-to-right order.
                assertTrue(row.all { svg.fills.containsKey(it.key()) && key(it.y) == key(row[0].y) })
                assertEquals(row.sortedBy { it.x }, row)
            }
            val copies = if (exam.backupCodePlacement == BackupCodePlacement.none) 1 else 2
            // 28 bit groups, each with one bar, or two when a backup code is placed.
            assertEquals(List(28) { copies }, spec.codeBars.groupBy { it.bit }.toSortedMap().values.map { it.size })
            assertEquals(exam.backupCodePlacement == BackupCodePlacement.bottomHorizontal, spec.codeBars.any { it.orientation == "horizontal" })
        }
        // 101 questions are beyond what the spec offers, and the loader throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { loader.load(Exam(questionCount = 101, choicesPerQuestion = 4, modelCount = 1)) }
    }

    @Test
    fun sheetRefusesASizeTheSpecLacksOrAnAbsentFormBeforeWriting() {
        // Cases: 101 questions (no spec), zero questions, and form index 2 when only forms 0 and 1
        // exist; each runs in every format.
        for ((questions, form) in listOf(101 to 0, 0 to 0, 10 to 2)) for (format in SheetFormat.entries) {
            val out = ByteArrayOutputStream()
            val sheet = PrintableSheet(app.assets, Exam(questionCount = questions, choicesPerQuestion = 4, modelCount = 2), form)
            assertThrows(IllegalArgumentException::class.java) { sheet.write(out, format) }
            // The refusal must come before any byte reaches the stream.
            assertEquals(0, out.size())
        }
    }

    private companion object {
        /**
         * Multiplies each value by 10, rounds it and joins the results with commas, so 12.34
         * becomes "123" and 12.36 "124"; values closer than about 0.05 usually share a key.
         */
        fun key(vararg values: Double) = values.joinToString(",") { (it * 10).roundToLong().toString() }
        fun Point.key() = key(x, y)
        fun Rect.key() = key(x, y, w, h)
        fun Point.inside(r: Rect) = x in r.x..r.x + r.w && y in r.y..r.y + r.h
    }
}
