/*
 * Robolectric tests of uploading scan results. The first test saves records through TestRecords,
 * opens ResultsUploadActivity from the exam screen's request, enables names and papers, and
 * confirms sending. It checks a refused score upload, retried image failures, progress steps, the
 * records and images the server received, image size limits, and the results MainActivity then
 * lists. The other tests cover runBoundedUploads' retry, backoff and three-job concurrency, and
 * ResultMapper's mapping of marks, scores, review flag and nulls.
 */
package net.ralmevan.atomgrader

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.widget.doAfterTextChanged
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.io.IOException
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import net.ralmevan.atomgrader.client.ApiException
import net.ralmevan.atomgrader.client.LocalData
import net.ralmevan.atomgrader.client.ResultMapper
import net.ralmevan.atomgrader.client.runBoundedUploads
import net.ralmevan.atomgrader.stubs.Screenshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val json = jacksonObjectMapper()
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Each round idles the main looper and Compose, for up to 1000 rounds 20 ms apart.
     */
    private fun until(what: String, ok: () -> Boolean) = compose.idleUntil(what, 1000, ok)
    private fun tap(text: String) {
        until(text) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun uploadRowSendsLatestScoresAndImagesThroughRetriesAndRefusedScoresKeepSendUsable() {
        val server = TestAccounts.server()
        val user = TestAccounts.signedIn(app, server)
        val store = LocalData(File(app.filesDir, "ATOMOMR"), user)
        val exam: JsonNode = json.valueToTree(mapOf("id" to "exam-upload", "title" to "Physics test", "schoolStage" to "secondary", "gradeLevel" to 2,
            "modelCount" to 2, "questionCount" to 4, "choicesPerQuestion" to 4, "answerKeys" to listOf(listOf(0, 1, 2, 3), listOf(3, 2, 1, 0))))
        server.addExam(user, exam); store.upsertExam(exam)
        // Same classroom and number 3 as Sara but older, so only Sara's later scan counts; it is
        // absent from latest and from the upload.
        TestRecords.save(store, exam, listOf(0, 0, 0, 0), number = 3, name = "Old Scan", createdAt = 690_000_000.0)
        val sara = TestRecords.save(store, exam, listOf(0, 1, 2, 3), number = 3, name = "Sara Ali")
        // A copy of Sara under a new id and number, with 2000×2700 and 2400×480 images, so the
        // upload must shrink large pictures.
        val big = (sara as ObjectNode).deepCopy().put("id", "BIG").put("studentNumber", 8).put("studentName", "Big Paper")
            .put("originalFile", "BIG-paper.jpg").put("studentInfoFile", "BIG-name.jpg")
        store.saveRecord(big, mapOf("BIG-paper.jpg" to TestRecords.jpeg(2000, 2700, 0xE0E0E0), "BIG-name.jpg" to TestRecords.jpeg(2400, 480, 0xFFF3B0)))
        // Omar uses form 1 and has no name crop; Lina shares number 3 but sits in classroom 2, so
        // she is a separate student.
        val latest = listOf(sara, big, TestRecords.save(store, exam, listOf(3, "m", null, "?"), form = 1, number = 5, name = "Omar Nasser", nameImage = false),
            TestRecords.save(store, exam, listOf(1, 1, 2, 2), classroom = 2, number = 3, name = "Lina Haddad"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(if (main.resources.configuration.locales[0].language == "ar") main.resources.getStringArray(R.array.atom_secondary_grades)[1]
            else s(R.string.atom_grade_name, s(R.string.ui_8977c09b1e42), 2))
        tap("Physics test"); tap(s(R.string.ui_70bda1f6ab85))
        val request = shadowOf(main).nextStartedActivityForResult
        // The upload screen is started by hand from the intent MainActivity requested.
        val upload = Robolectric.buildActivity(ResultsUploadActivity::class.java, request.intent).setup().get()
        fun u(id: Int, vararg args: Any) = upload.getString(id, *args)
        until("form") { views(upload.window.decorView).any { it is CheckBox } }
        val shown = views(upload.window.decorView)
        // Four papers are counted, not the five records saved, because the older scan of the same
        // student is left out.
        assertTrue(u(R.string.saved_papers_count, 4) in shown.filterIsInstance<TextView>().map { it.text.toString() })
        // Ticks both boxes; their order must be names, then papers.
        val boxes = shown.filterIsInstance<CheckBox>().onEach { it.performClick() }
        assertEquals(listOf(u(R.string.upload_names), u(R.string.upload_papers)), boxes.map { it.text.toString() })
        // CheckBox is a Button subclass, so boxes are excluded explicitly.
        val send = shown.filterIsInstance<Button>().single { it !is CheckBox && it.text == u(R.string.send) }
        // The status text is the view just before the send button in the same parent.
        val status = (send.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(send) - 1) as TextView }
        Screenshot.write(upload, "upload")
        // Each send must ask for confirmation with upload_confirm before anything goes out.
        fun confirm() {
            send.performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(u(R.string.upload_confirm), shadowOf(dialog).message)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }

        // With scores refused, nothing may be stored and send must stay usable for a retry.
        server.refuseScores = true
        confirm()
        until("scores refused") { status.text == u(R.string.upload_failed) }
        assertTrue(send.isEnabled); assertEquals(emptyList<JsonNode>(), server.uploadedRecords("exam-upload"))

        // Two image failures must be retried away; the counter ends at 0.
        server.refuseScores = false; server.imageFailures = 2
        val progress = mutableListOf<Int>()
        // Records n each time the status reads upload_progress(n, 7); 7 equals the images checked
        // below, four papers plus three names.
        status.doAfterTextChanged { text -> (1..7).firstOrNull { "$text" == u(R.string.upload_progress, it, 7) }?.let(progress::add) }
        confirm()
        until("uploaded") { status.text.toString() == u(R.string.ui_270beffc12c2) }
        assertEquals(0, server.imageFailures)
        // Steps must end at 7 and strictly increase, with no repeats.
        assertEquals(7, progress.last()); assertEquals(progress.distinct().sorted(), progress)
        assertEquals(latest.map { json.valueToTree<JsonNode>(ResultMapper.toUpload(it)) }.toSet(), server.uploadedRecords("exam-upload").toSet())
        val ids = latest.map { it.path("id").asText().lowercase() }
        // Image names use lower-case ids; Omar, ids[2], has a paper but no name image.
        assertEquals((ids.map { "papers/$it" } + (ids - ids[2]).map { "names/$it" }).toSet(), server.uploadedImages("exam-upload"))
        server.uploadedImages("exam-upload").forEach { name ->
            val jpeg = server.uploadedImage("exam-upload", name)!!
            // Limits: names up to 1000 px on the longer side and 300,000 base64 characters, papers
            // 1800 px and 2,000,000; (size + 2) / 3 × 4 is the base64 length, so 1,500,000 bytes
            // give 2,000,000 characters.
            val (side, chars) = if (name.startsWith("names/")) 1000 to 300_000 else 1800 to 2_000_000
            // Reads only the dimensions; no pixels are decoded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, it) }
            assertTrue(name, maxOf(bounds.outWidth, bounds.outHeight) in 1..side && (jpeg.size + 2) / 3 * 4 <= chars)
        }

        upload.finish()
        // Finishing the upload and answering the request returns MainActivity to the exam screen,
        // which then lists the website results.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        val website = main.getString(R.string.ui_f96d093ceb74)
        // Every text string of every node carrying Text semantics, in tree order.
        val texts = { compose.onAllNodes(keyIsDefined(Text)).fetchSemanticsNodes().flatMap { node -> node.config[Text].map { it.text } } }
        until("website results") { website in texts() }
        // The eight texts after the heading form name/score pairs: Omar's 3, m, blank, ? against
        // key 3, 2, 1, 0 gives 1 / 4; Lina's 1, 1, 2, 2 against 0, 1, 2, 3 gives 2 / 4. Order is
        // not checked.
        assertEquals(setOf(listOf("Sara Ali", "4 / 4"), listOf("Big Paper", "4 / 4"), listOf("Omar Nasser", "1 / 4"), listOf("Lina Haddad", "2 / 4")),
            texts().let { it.subList(it.indexOf(website) + 1, it.indexOf(website) + 9) }.chunked(2).toSet())
    }

    @Test
    fun boundedUploadsRetryIoErrors429And5xxUpToTheAttemptLimitThreeAtATime() {
        val calls = List(6) { AtomicInteger() }
        // Job i throws its errors in turn, one per call, then succeeds; calls[i] counts attempts.
        fun job(i: Int, vararg errors: Exception): () -> Unit = { val n = calls[i].getAndIncrement(); if (n < errors.size) throw errors[n] }
        val sleeps = mutableListOf<Long>(); val reported = mutableListOf<Pair<Int, Int>>()
        // Three fail: job 2 after three 503s, job 3 at once on 404, job 4 at once on a non-IO
        // exception; job 0 succeeds on its third try and job 1 on its second.
        assertEquals(3, runBoundedUploads(listOf(
            job(0, IOException("reset"), ApiException(500, "server_error")), job(1, ApiException(429, "rate_limited")),
            job(2, ApiException(503, "a"), ApiException(503, "b"), ApiException(503, "c")), job(3, ApiException(404, "not_found")),
            job(4, IllegalStateException("Image too large")), job(5),
        ), onProgress = { done, total -> synchronized(reported) { reported += done to total } }, sleep = { synchronized(sleeps) { sleeps += it } }))
        assertEquals(listOf(3, 2, 3, 1, 1, 1), calls.map { it.get() })
        // Delays double per retry of a job: job 0 waits 250 then 500, job 1 250, job 2 250 then
        // 500, and none after the last attempt.
        assertEquals(listOf(250L, 250L, 250L, 500L, 500L), sleeps.sorted())
        // Sorted because jobs finish on several threads; each completion, failed or not, reports
        // done out of 6.
        assertEquals((1..6).map { it to 6 }, reported.sortedBy { it.first })

        val once = AtomicInteger()
        // With one attempt the job runs once and sleep is never called; the throwing sleep would
        // otherwise fail the test.
        assertEquals(1, runBoundedUploads(listOf({ once.incrementAndGet(); throw IOException("down") }), maxAttempts = 1, sleep = { throw AssertionError("slept") }))
        assertEquals(1, once.get())
        // Each job waits until three are running, so fewer than three at a time would time out the
        // barrier and fail jobs, and more than three would push most above 3.
        val barrier = CyclicBarrier(3); val running = AtomicInteger(); val most = AtomicInteger()
        assertEquals(0, runBoundedUploads(List(6) { { most.accumulateAndGet(running.incrementAndGet()) { a, b -> maxOf(a, b) }; barrier.await(5, TimeUnit.SECONDS); running.decrementAndGet(); Unit } }))
        assertEquals(3, most.get())
    }

    @Test
    fun resultMapperWireCodesClampedScoreReviewFlagAndNulls() {
        val sel = { i: Int -> mapOf("selected" to mapOf("_0" to i)) }
        // smudge is not a mark the mapper knows.
        val (blank, multiple, uncertain, smudge) = listOf("blank", "multiple", "uncertain", "smudge").map { mapOf(it to emptyMap<String, Int>()) }
        // Keys 2, 1, 0, 3, 1 are paired with the marks in order, under form 1.
        fun record(marks: List<Any>, adjust: Int = 0, approved: Boolean = false, extra: Map<String, Any?> = emptyMap()): JsonNode = json.valueToTree(mapOf(
            "id" to "AB-Cd", "createdAt" to 0.5, "grade" to mapOf("modelIndex" to 1, "manualAdjustment" to adjust, "reviewApproved" to approved,
                "questions" to marks.zip(listOf(2, 1, 0, 3, 1)) { mark, key -> mapOf("mark" to mark, "correct" to key) })) + extra)
        val marks = listOf(sel(2), blank, multiple, uncertain, sel(0))
        // id is lower-cased; scannedAt is (0.5 + 978,307,200) × 1000 ms; only the first answer
        // matches its key, so correct is 1 of 5; the multiple and uncertain marks set needsReview.
        assertEquals(mapOf("id" to "ab-cd", "scannedAt" to 978_307_200_500L, "stage" to null, "gradeLevel" to null, "classroom" to null,
            "studentNumber" to null, "studentName" to "Sara", "form" to 1, "correct" to 1, "total" to 5, "answers" to listOf(2, null, "m", "?", 0),
            "key" to listOf(2, 1, 0, 3, 1), "needsReview" to true),
            ResultMapper.toUpload(record(marks, extra = mapOf("schoolStage" to null, "classroom" to null, "studentName" to "Sara"))))
        // Score plus adjustment is clamped to 0..total: 1 + 10 → 5, 1 − 10 → 0, 1 + 2 → 3.
        assertEquals(listOf(5, 0, 3), listOf(10, -10, 2).map { ResultMapper.toUpload(record(marks, adjust = it))["correct"] })
        // Approval clears needsReview, and so do answers with no multiple or uncertain mark.
        assertEquals(listOf(false, false), listOf(record(marks, approved = true), record(List(5) { sel(1) })).map { ResultMapper.toUpload(it)["needsReview"] })
        // An unknown mark, or a record without a grade, throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { ResultMapper.toUpload(record(marks.take(4) + smudge)) }
        assertThrows(IllegalStateException::class.java) { ResultMapper.toUpload(json.valueToTree(mapOf("id" to "x", "createdAt" to 0))) }
    }
}
