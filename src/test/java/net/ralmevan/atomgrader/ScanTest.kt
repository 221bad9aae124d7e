/*
 * Tests the scan pipeline on rendered sheet images. sheet draws an answer sheet from the layout
 * that SheetSpecLoader loads for exam, with corner anchors, code bars set by a bit list, and
 * bubbles inked per point; filled chooses which bubbles are dark. The camera tests pass these
 * images to CameraStandIn.show and drive CameraActivity until it saves a record or returns a key.
 * The other tests call OmrRecognizer, LumaFrame and SideSheetCode directly. The camera flag
 * records whether CameraStandIn was installed, so the @After hook shuts it down only then.
 */
package net.ralmevan.atomgrader

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.File
import net.ralmevan.atomgrader.client.LocalData
import net.ralmevan.atomgrader.omr.GrayRaster
import net.ralmevan.atomgrader.omr.LumaFrame
import net.ralmevan.atomgrader.omr.Mark
import net.ralmevan.atomgrader.omr.OmrRecognizer
import net.ralmevan.atomgrader.omr.Point
import net.ralmevan.atomgrader.omr.SheetSpec
import net.ralmevan.atomgrader.omr.SheetSpecLoader
import net.ralmevan.atomgrader.omr.SideSheetCode
import net.ralmevan.atomgrader.stubs.CameraImageReaderStandIn
import net.ralmevan.atomgrader.stubs.CameraSessionStandIn
import net.ralmevan.atomgrader.stubs.CameraStandIn
import net.ralmevan.atomgrader.stubs.CameraSurfaceStandIn
import net.ralmevan.atomgrader.stubs.CameraTextureViewStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraSessionStandIn::class, CameraImageReaderStandIn::class, CameraTextureViewStandIn::class, CameraSurfaceStandIn::class])
class ScanTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Key A runs 0,1,2,3 repeating; key B, (3i + 1) mod 4, runs 1,0,3,2 repeating.
     */
    private val keyA = List(20) { it % 4 }
    private val keyB = List(20) { (it * 3 + 1) % 4 }
    private fun examNode(id: String): JsonNode = jacksonObjectMapper().valueToTree(mapOf("id" to id, "title" to "Scan quiz",
        "schoolStage" to "secondary", "gradeLevel" to 2, "modelCount" to 2, "questionCount" to 20, "choicesPerQuestion" to 4,
        "alphabet" to "english", "studentNumberEnabled" to true, "layoutVersion" to "academicV5RTL", "modifiedAt" to 1, "answerKeys" to listOf(keyA, keyB)))
    /**
     * Converts the exam node once and loads its sheet layout from the assets under sheet-spec.
     */
    private val exam = examNode("exam-scan").toScanExam()
    private val spec = SheetSpecLoader { app.assets.open("sheet-spec/$it") }.load(exam)
    private var camera = false

    @After fun stopCamera() { if (camera) CameraStandIn.shutdown() }

    /** The sheet at 3 px/pt with a 40 pt margin, turned [turn] about its centre; [ink]: bubble centre to fill gray. */
    private fun sheet(bits: List<Boolean>, ink: Map<Point, Int>, turn: Double = 0.0): BufferedImage {
        // Adds the 40 pt margin on each side, then applies 3 px per pt.
        val height = ((spec.height + 80) * 3).toInt()
        // Near a quarter turn, where |sin| > 0.5, the width is set equal to the height, so the
        // sideways sheet fits; otherwise the width follows the spec width in the same way.
        val image = BufferedImage(if (Math.abs(Math.sin(turn)) > 0.5) height else ((spec.width + 80) * 3).toInt(), height, BufferedImage.TYPE_BYTE_GRAY)
        image.createGraphics().run {
            color = Color.WHITE; fillRect(0, 0, image.width, image.height)
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Moves to the canvas centre, rotates, scales to pixels, then shifts the sheet centre
            // to the origin, so each spec point turns about the canvas centre; the anchor test
            // repeats this maths.
            translate(image.width / 2.0, image.height / 2.0); rotate(turn); scale(3.0, 3.0); translate(-spec.width / 2, -spec.height / 2)
            color = Color.BLACK
            // Each anchor is a filled square of its anchorSize, centred on its corner point.
            spec.corners.zip(spec.anchorSizes).forEach { (c, a) -> fill(Rectangle2D.Double(c.x - a / 2, c.y - a / 2, a, a)) }
            // Each code bar is drawn thick when its bit is set and thin otherwise.
            spec.codeBars.forEach { bar -> (if (bits[bar.bit]) bar.thickRect else bar.rect).run { fill(Rectangle2D.Double(x, y, w, h)) } }
            stroke = BasicStroke(1f)
            (listOf(spec.form, spec.grade, spec.classroom, spec.student) + spec.answers).flatten().forEach { p ->
                val circle = Ellipse2D.Double(p.x - 7, p.y - 7, 14.0, 14.0)
                // A bubble listed in ink is filled with that gray level; every bubble also gets a
                // gray outline.
                ink[p]?.let { color = Color(it, it, it); fill(circle) }
                color = Color.GRAY; draw(circle)
            }
            dispose()
        }
        return image
    }

    /** Form B, grade 2, class 3, number 17 and the chosen choices per question. */
    private fun filled(answers: List<List<Int>>, form: Int = 1) = (listOf(spec.form[form], spec.grade[1], spec.classroom[2],
        spec.student[1], spec.student[17]) + answers.flatMapIndexed { q, c -> c.map { spec.answers[q][it] } }).associateWith { 0 }
    /**
     * Code bits for this exam's identity with form index 1, which is form B.
     */
    private val bitsB = SideSheetCode.bits(exam.identity(), 1)
    /**
     * Against key B, questions 0 and 1 are wrong, 2 is blank, 3 has two marks and 4 to 19 are
     * right, so 16 of 20 are correct.
     */
    private val studentAnswers = keyB.mapIndexed { q, k -> when (q) { 0, 1 -> listOf((k + 1) % 4); 2 -> emptyList(); 3 -> listOf(k, (k + 1) % 4); else -> listOf(k) } }
    /**
     * TYPE_BYTE_GRAY stores one byte per pixel, row by row, which is the layout handed to
     * GrayRaster.
     */
    private fun raster(image: BufferedImage) = GrayRaster(image.width, image.height, (image.raster.dataBuffer as DataBufferByte).data)

    private fun startCamera(user: String, keyIndex: Int? = null): CameraActivity {
        // Sets the flag before installing, so the @After hook shuts the camera down even if a
        // later step throws.
        camera = true
        CameraStandIn.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, CameraActivity::class.java).putExtra("accountId", user).putExtra("examId", "exam-scan")
        // keyIndex is only added when given; the key-capture test passes it, while a normal scan
        // leaves it out.
        keyIndex?.let { intent.putExtra("keyIndex", it) }
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
    }

    @Test
    fun formBSheetIsSavedOnceWithItsMarksAndImagesWhileOtherSheetsAreRefused() {
        val user = TestAccounts.signedIn(app, freshProcess())
        val store = LocalData(File(app.filesDir, "ATOMOMR"), user).apply { upsertExam(examNode("exam-scan")) }
        CameraStandIn.show(sheet(bitsB, filled(studentAnswers)))
        val activity = startCamera(user)
        fun status() = activity.status.text.toString()
        fun shown(id: Int) = CameraStandIn.streamUntil(60_000) { status() == activity.getString(id) }
        assertTrue(CameraStandIn.streamUntil(60_000) { activity.savedCount.intValue == 1 })
        var frames = 0
        // Streams eight more frames with the same sheet in view; the count checked next must still
        // be 1.
        CameraStandIn.streamUntil(60_000) { ++frames >= 8 }
        val record = store.records().single()
        assertEquals(1, activity.savedCount.intValue)
        assertEquals(activity.getString(R.string.scan_saved, 16, 20), status())
        // modelIndex 1 is form B, and class 3 and number 17 come from the bubbles that filled
        // marks.
        assertEquals(listOf(1, 3, 17), listOf(record["grade"]["modelIndex"].asInt(), record["classroom"].asInt(), record["studentNumber"].asInt()))
        // Each mark has one field name: for selected the answer index is under _0, and otherwise
        // the field name itself is kept for comparison.
        val marks = record["grade"]["questions"].map { q -> q["mark"].fieldNames().next().let { if (it == "selected") q["mark"][it]["_0"].asInt() else it } }
        assertEquals(studentAnswers.map { it.singleOrNull() ?: if (it.isEmpty()) "blank" else "multiple" }, marks)
        assertEquals(16, record["grade"]["questions"].count { it["mark"]["selected"]?.get("_0")?.asInt() == it["correct"].asInt() })
        // Each stored image must be larger than 1000 bytes; the review image is also written to
        // target/screenshots.
        listOf("originalFile", "reviewFile", "studentInfoFile").forEach { assertTrue(it, store.image(record[it].asText()).size > 1000) }
        File("target/screenshots").apply { mkdirs() }.resolve("scan-review.jpg").writeBytes(store.image(record["reviewFile"].asText()))

        // A plain white frame with no sheet must lead to the ui_b9a6ed157020 status.
        CameraStandIn.show(BufferedImage(1800, 2500, BufferedImage.TYPE_BYTE_GRAY).apply { createGraphics().run { color = Color.WHITE; fillRect(0, 0, width, height) } })
        assertTrue(shown(R.string.ui_b9a6ed157020))
        // The same sheet turned by π must ask for an upright sheet, and a sheet coded for another
        // exam must ask to check identity; neither is saved.
        CameraStandIn.show(sheet(bitsB, filled(studentAnswers), Math.PI))
        assertTrue(shown(R.string.scan_upright))
        CameraStandIn.show(sheet(SideSheetCode.bits(examNode("exam-other").toScanExam().identity(), 1), filled(studentAnswers)))
        assertTrue(shown(R.string.scan_check_identity))
        assertEquals(1, store.records().size)
    }

    @Test
    fun keyCaptureReturnsTheScannedFormsKeyAfterThreeIdenticalReads() {
        val user = TestAccounts.signedIn(app, freshProcess())
        LocalData(File(app.filesDir, "ATOMOMR"), user).upsertExam(examNode("exam-scan"))
        // Marks key B with a single choice per question and opens the camera with keyIndex 1, so
        // it should finish with RESULT_OK and scannedKey equal to key B.
        CameraStandIn.show(sheet(bitsB, filled(keyB.map { listOf(it) })))
        val activity = startCamera(user, keyIndex = 1)
        assertTrue(CameraStandIn.streamUntil(60_000) { activity.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertArrayEquals(keyB.toIntArray(), shadowOf(activity).resultIntent.getIntArrayExtra("scannedKey"))
    }

    @Test
    fun marksAreClassifiedByDarkness() {
        // Each list holds one darkness value per choice: no value reaching 0.29 is blank, 0.5
        // beside 0.29 selects choice 1, 0.9 beside 0.3 is uncertain, and 0.5 and 0.9 together with
        // 0.35 are multiple.
        assertEquals(Mark.Blank, OmrRecognizer.classify(listOf(0.0, 0.29, 0.1)))
        assertEquals(Mark.Selected(1), OmrRecognizer.classify(listOf(0.29, 0.5, 0.0)))
        assertEquals(Mark.Uncertain, OmrRecognizer.classify(listOf(0.3, 0.9, 0.0)))
        assertEquals(Mark.Multiple, OmrRecognizer.classify(listOf(0.5, 0.35, 0.9)))
        // 200: a smudge, 150: a faint mark, 70: a filled bubble.
        val ink = filled(keyB.map { listOf(it) }) + mapOf(spec.answers[0][0] to 200, spec.answers[1][0] to 150, spec.answers[2][0] to 70)
        val scan = OmrRecognizer.recognize(raster(sheet(bitsB, ink)), exam, spec)!!
        assertEquals(Mark.Selected(keyB[0]), scan.answers[0])
        assertEquals(Mark.Uncertain, scan.answers[1])
        assertEquals(Mark.Multiple, scan.answers[2])
        // The form, grade and classroom marks follow the indices that filled uses: form 1, grade 1
        // and classroom 2.
        assertEquals(listOf(Mark.Selected(1), Mark.Selected(1), Mark.Selected(2)), listOf(scan.form, scan.gradeMark, scan.classroomMark))
        assertEquals(17, scan.studentNumber)
    }

    @Test
    fun anchorsComeBackInSpecOrderWhateverTheTurnAndLumaFrameTurnsTheSensorBufferUpright() {
        val ink = filled(keyB.map { listOf(it) })
        // Tries a slight tilt, a half turn and nearly a quarter turn the other way.
        for (turn in listOf(0.05, Math.PI, -Math.PI / 2 + 0.03)) {
            val image = sheet(bitsB, ink, turn)
            val scan = OmrRecognizer.recognize(raster(image), exam, spec)!!
            val (cx, cy) = image.width / 2.0 to image.height / 2.0
            spec.corners.zip(scan.corners).forEach { (printed, found) ->
                val (x, y) = (printed.x - spec.width / 2) * 3 to (printed.y - spec.height / 2) * 3
                val expected = Point(cx + x * Math.cos(turn) - y * Math.sin(turn), cy + x * Math.sin(turn) + y * Math.cos(turn))
                assertTrue("$turn: $found vs $expected", Math.hypot(found.x - expected.x, found.y - expected.y) < 6)
            }
            assertEquals(keyB, scan.answers.map { it.selectedIndex })
        }
        val upright = raster(sheet(bitsB, ink))
        // The sensor buffer is upright turned a quarter turn: its width is upright's height, and
        // it uses a pixel stride of 2 and a row stride of 2w + 6, so both the gaps and the padding
        // must be skipped.
        val (w, h, stride) = Triple(upright.height, upright.width, upright.height * 2 + 6)
        val sensor = ByteArray(stride * h)
        // Sensor pixel (x, y) takes upright row x, column h - 1 - y, which is what a 90 rotation
        // must undo.
        for (y in 0 until h) for (x in 0 until w) sensor[y * stride + x * 2] = upright.pixels[x * h + h - 1 - y]
        val turned = LumaFrame.fromPlane(sensor, w, h, stride, 2, 90)
        assertEquals(upright.width, turned.width)
        assertArrayEquals(upright.pixels, turned.pixels)
        // Reversing the whole buffer is a half turn, so a 180 rotation with pixel stride 1 must
        // restore it.
        val flipped = LumaFrame.fromPlane(upright.pixels.reversedArray(), upright.width, upright.height, upright.width, 1, 180)
        assertArrayEquals(upright.pixels, flipped.pixels)
    }

    @Test
    fun codeBarsIdentifyTheExamAndFormWithinTheToleratedErrors() {
        // Renders a sheet with no bubbles marked and reports, per form, whether the side code was
        // accepted.
        fun matches(bits: List<Boolean>) = OmrRecognizer.recognize(raster(sheet(bits, filled(emptyList()))), exam, spec)!!.sideCodeMatches.map { it.isAccepted }
        assertEquals(listOf(false, true), matches(bitsB))
        assertEquals(listOf(true, false), matches(SideSheetCode.bits(exam.identity(), 0)))
        assertEquals(listOf(false, false), matches(SideSheetCode.bits(examNode("exam-other").toScanExam().identity(), 1)))
        // With bit 20 flipped the code is still read as form B, but with bit 21 flipped too
        // nothing is accepted, so here one error is tolerated and two are not.
        val oneOff = bitsB.toMutableList().apply { this[20] = !this[20] }
        assertEquals(listOf(false, true), matches(oneOff))
        assertEquals(listOf(false, false), matches(oneOff.toMutableList().apply { this[21] = !this[21] }))
    }
}
