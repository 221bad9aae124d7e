/*
 * Runs a camera screen that either grades student answer sheets or captures an answer key.
 * onCreate loads the local store and exam JSON on the IO dispatcher, then checks the subscription
 * and exam ownership. It parses the exam and sheet spec, and only after that shows the preview and
 * starts the camera. Each analysis frame runs on one worker thread, where it is recognized and
 * checked for upright orientation. The frame then goes either to captureKey, when a key index was
 * passed, or to the FrameSelector, whose accepted frames are saved as JPEGs plus a JSON record.
 */
package net.ralmevan.atomgrader

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.widget.TextView
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.content.ContextCompat
import androidx.core.view.setPadding
import androidx.lifecycle.lifecycleScope
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs
import net.ralmevan.atomgrader.client.LocalData
import net.ralmevan.atomgrader.client.ResultsDedupe
import net.ralmevan.atomgrader.omr.AcceptedFrame
import net.ralmevan.atomgrader.omr.Exam
import net.ralmevan.atomgrader.omr.FrameCandidate
import net.ralmevan.atomgrader.omr.FrameRejection
import net.ralmevan.atomgrader.omr.FrameSelector
import net.ralmevan.atomgrader.omr.GrayRaster
import net.ralmevan.atomgrader.omr.LumaFrame
import net.ralmevan.atomgrader.omr.Mark
import net.ralmevan.atomgrader.omr.OmrRecognizer
import net.ralmevan.atomgrader.omr.ScanAnalysis
import net.ralmevan.atomgrader.omr.SheetSpec
import net.ralmevan.atomgrader.omr.sharpness

class CameraActivity : AtomActivity() {
    override val requiresUnlockedAccount = true
    /**
     * Read once from the launching intent; the default -1 means student sheets are graded, and any
     * index of zero or more means that key model is captured instead.
     */
    internal val keyModel by lazy { intent.getIntExtra("keyIndex", -1) }
    lateinit var preview: PreviewView
    /**
     * Assigned in showCamera; the permission callback and the analyzer write to it, so both rely
     * on showCamera having run first.
     */
    lateinit var status: TextView
    lateinit var store: LocalData
    /**
     * exam and spec are set together just before showCamera, so the analyzer never reads them
     * unset.
     */
    private lateinit var exam: Exam
    private lateinit var spec: SheetSpec
    /**
     * Hint debounce state, touched only from the worker thread: pendingHint is the hint being
     * counted, hintFrames its consecutive count, and lastHint the one last shown.
     */
    private var lastHint: Int? = null
    private var pendingHint: Int? = null
    private var hintFrames = 0
    /**
     * Key capture streak: the answer list from the previous qualifying frame and how many
     * consecutive frames produced it.
     */
    private var lastKey: List<Int> = emptyList()
    private var repeatedKeyFrames = 0
    /**
     * Set once a key is returned, so frames already queued before finish() do nothing.
     */
    private var captureComplete = false
    val savedCount = mutableIntStateOf(0)
    /**
     * A single thread keeps analyzer calls, and the selector, hint and key state they mutate, from
     * running concurrently.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val mapper: ObjectMapper = jacksonObjectMapper()
    /**
     * Carries state across frames: observe returns an accepted frame or null with the reason in
     * rejection, and missing() reports a frame with no usable sheet.
     */
    private val selector = FrameSelector<GrayRaster>()
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startCamera() else status.text = getString(R.string.ui_fa63a1860234)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are required; without either, the activity closes before showing anything.
        val accountID = intent.getStringExtra("accountId") ?: return finish()
        val examID = intent.getStringExtra("examId") ?: return finish()
        lifecycleScope.launch {
            val (localStore, subscriptionCached, node) = withContext(Dispatchers.IO) {
                loadExamData(this@CameraActivity, accountID, examID)
            }
            store = localStore
            // A missing subscription blocks only grading, because key capture skips this check. It
            // runs before the null exam check, so an unsubscribed grading session shows this
            // message even when the exam is absent.
            if (keyModel < 0 && !subscriptionCached) {
                return@launch statusOnly(getString(R.string.no_active_subscription))
            }
            if (node == null) return@launch finish()
            val ownedByTeacher = withContext(Dispatchers.IO) {
                isExamOwned(this@CameraActivity, node)
            }
            if (!ownedByTeacher) {
                return@launch statusOnly(getString(R.string.exam_belongs_to_another_teacher))
            }
            // A parse failure replaces the screen with an error message, and the camera is never
            // opened.
            withContext(Dispatchers.IO) { parseExam(node, this@CameraActivity) }
                .onSuccess { (parsedExam, parsedSpec) ->
                    exam = parsedExam
                    spec = parsedSpec
                    showCamera()
                }.onFailure { statusOnly(getString(R.string.ui_d00bf603f29c)) }
        }
    }

    private fun showCamera() {
        // The initial text depends on keyModel. The padding converts 16dp to pixels, for example
        // 40 px at density 2.5.
        status = TextView(this).apply {
            text = getString(
                if (keyModel < 0) R.string.ui_b9a6ed157020 else R.string.atom_scan_key_help,
            )
            textSize = 16f
            gravity = Gravity.CENTER
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding)
        }
        preview = PreviewView(this).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            // FIT_CENTER shows the whole camera frame, so no part of it is cropped from view.
            scaleType = PreviewView.ScaleType.FIT_CENTER
        }
        setContent { AtomTheme { CameraPreviewContent(this@CameraActivity)() } }
        // Without the permission, the request callback decides whether startCamera runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            status.text = getString(R.string.ui_c91e0a97b37b)
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun statusOnly(message: String) {
        setContent { AtomTheme { statusMessageContent(this, message) } }
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding and the status write in its catch
        // happen on the UI thread.
        future.addListener({
            try {
                val provider = future.get()
                val previewUseCase = Preview.Builder().build().also {
                    it.setSurfaceProvider(preview.surfaceProvider)
                }
                // Targets about 2560x1920, preferring the nearest larger size and otherwise the
                // nearest smaller one.
                val resolutionSelector = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(2560, 1920),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                        ),
                    ).build()
                // KEEP_ONLY_LATEST drops frames that arrive while the worker is busy, so analysis
                // always uses the newest image instead of a backlog.
                val analysis = ImageAnalysis.Builder()
                    .setResolutionSelector(resolutionSelector)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(worker) { image ->
                    try {
                        // Only the first plane is copied out. In the default YUV format this is
                        // the luma plane.
                        val plane = image.planes[0]
                        val bytes = ByteArray(plane.buffer.remaining())
                        plane.buffer.get(bytes)
                        // Strides are passed because buffer rows can be wider than the image, and
                        // the rotation comes from the image info.
                        val lumaFrame = LumaFrame.fromPlane(
                            bytes,
                            image.width,
                            image.height,
                            plane.rowStride,
                            plane.pixelStride,
                            image.imageInfo.rotationDegrees,
                        )
                        // Narrow frames skip recognition and show a message directly. This
                        // bypasses the hint debounce and leaves the selector and key streak
                        // untouched.
                        if (lumaFrame.width < 1_400) {
                            runOnUiThread { status.text = getString(R.string.ui_4278b8651bd5) }
                            return@setAnalyzer
                        }
                        val scan = OmrRecognizer.recognize(lumaFrame, exam, spec)
                        // With no sheet found, the selector is told, the key streak restarts, and
                        // the search hint counts toward being shown.
                        if (scan == null) {
                            selector.missing()
                            resetKeyCandidate()
                            reportHint(R.string.ui_b9a6ed157020)
                            return@setAnalyzer
                        }
                        // The sheet must be upright: top edge mostly horizontal, left edge mostly vertical.
                        val cornerSet = scan.corners
                        // Corner 0 is taken as top-left, 1 as top-right and 3 as bottom-left, and
                        // each edge must lie within 45 degrees of its axis. Example: (100,100),
                        // (900,150) and (120,1200) give side1 800 > 50 and vertical2 1100 > 20, so
                        // the frame passes. A sheet turned 90 degrees fails.
                        val side1 = cornerSet[1].x - cornerSet[0].x
                        val vertical1 = cornerSet[1].y - cornerSet[0].y
                        val side2 = cornerSet[3].x - cornerSet[0].x
                        val vertical2 = cornerSet[3].y - cornerSet[0].y
                        if (side1 <= abs(vertical1) || vertical2 <= abs(side2)) {
                            selector.missing()
                            resetKeyCandidate()
                            reportHint(R.string.scan_upright)
                            return@setAnalyzer
                        }
                        // Key capture bypasses the sharpness measure and the frame selector
                        // entirely.
                        if (keyModel >= 0) return@setAnalyzer captureKey(scan)
                        val candidate = FrameCandidate(
                            sharpness(lumaFrame, scan.corners),
                            scan,
                            lumaFrame,
                        )
                        val accepted = selector.observe(candidate, exam)
                        if (accepted == null) {
                            // WaitingForRemoval and no reason show no hint, so the previous status
                            // text stays.
                            val hint = when (selector.rejection) {
                                FrameRejection.Form -> R.string.scan_select_form
                                FrameRejection.SheetIdentity -> R.string.scan_check_identity
                                FrameRejection.Grade -> R.string.scan_check_grade
                                FrameRejection.Blurry -> R.string.scan_hold_steady
                                FrameRejection.WaitingForRemoval, null -> null
                            }
                            hint?.let { reportHint(it) }
                            return@setAnalyzer
                        }
                        // Clearing lastHint lets the same hint appear again after a save, since
                        // reportHint will not reshow the last hint it showed.
                        lastHint = null
                        // The subscription is rechecked for every accepted frame; if the check
                        // fails, the frame is dropped unsaved.
                        if (!store.canScanCached()) {
                            return@setAnalyzer runOnUiThread {
                                status.text = getString(R.string.no_active_subscription)
                            }
                        }
                        // Encoding and storage run here on the worker thread, and only the status
                        // text and haptics go to the UI thread.
                        saveScan(accepted)
                        runOnUiThread {
                            status.text = getString(
                                R.string.scan_saved,
                                accepted.grade.correct,
                                accepted.grade.total,
                            )
                            savedCount.intValue += 1
                            confirmSaved()
                        }
                    } catch (error: Exception) {
                        // Any failure inside a frame shows one generic message, and the next frame
                        // is processed normally.
                        runOnUiThread { status.text = getString(R.string.ui_070a217f45fe) }
                    } finally {
                        // CameraX delivers no further frames until each image is closed, and this
                        // runs on every path, including the early returns.
                        image.close()
                    }
                }
                // Unbinding first means a repeated startCamera replaces the earlier use cases
                // rather than adding to them.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    previewUseCase,
                    analysis,
                )
            } catch (error: Exception) {
                status.text = getString(R.string.ui_3aadc986ef38)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * A hint must arrive on 3 consecutive calls before it shows, and it is not reshown while it is
     * the last one shown. For example, A, A, B restarts the count at B, and A, A, A shows A on the
     * third call.
     */
    private fun reportHint(resourceId: Int) {
        if (pendingHint != resourceId) {
            pendingHint = resourceId
            hintFrames = 0
        }
        hintFrames += 1
        if (hintFrames >= 3 && lastHint != resourceId) {
            lastHint = resourceId
            Log.i("AtomScanner", resources.getResourceEntryName(resourceId))
            runOnUiThread { status.setText(resourceId) }
        }
    }

    private fun resetKeyCandidate() {
        lastKey = emptyList()
        repeatedKeyFrames = 0
    }

    /**
     * Returns the key only after three consecutive frames give the same complete answer list.
     */
    private fun captureKey(scanned: ScanAnalysis) {
        if (captureComplete) return
        // Answers without a selectedIndex drop out, so the size equals questionCount only when
        // every question yielded one.
        val selected = scanned.answers.mapNotNull { it.selectedIndex }
        // An index past the side-code list gives null, which fails the check just like a rejected
        // match.
        if (exam.requiresSheetIdentity &&
            scanned.sideCodeMatches.getOrNull(keyModel)?.isAccepted != true
        ) {
            resetKeyCandidate()
            return
        }
        if (scanned.form.selectedIndex != keyModel || selected.size != exam.questionCount) {
            resetKeyCandidate()
            return
        }
        // For example, the first matching frame sets the streak to 1 and two more identical frames
        // reach 3. A different list restarts the count at 1.
        repeatedKeyFrames = if (selected == lastKey) repeatedKeyFrames + 1 else 1
        lastKey = selected
        if (repeatedKeyFrames < 3) return
        // Set on the worker before posting, so later frames return at once even before finish()
        // runs.
        captureComplete = true
        runOnUiThread {
            setResult(RESULT_OK, Intent().putExtra("scannedKey", selected.toIntArray()))
            finish()
        }
    }

    private fun confirmSaved() {
        // runCatching swallows any service failure, so the feedback can never break the analyzer.
        // API 31 and later use VibratorManager, and a device without a vibrator gets a haptic
        // press instead.
        runCatching {
            val vibrator = if (Build.VERSION.SDK_INT >= 31) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION") getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createOneShot(90, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
        }
    }

    /**
     * Builds the original, review and optional student-info JPEGs and a JSON record, checks the
     * record for a repeat, then saves.
     */
    private fun saveScan(frame: AcceptedFrame<GrayRaster>) {
        // A single upper-case UUID is both the record id and the prefix of every file name.
        val scanID = UUID.randomUUID().toString().uppercase()
        val originalName = "$scanID-original.jpg"
        val reviewName = "$scanID-review.jpg"
        val studentInfoName = "$scanID-student-info.jpg"
        val sourceBitmap = bitmap(frame.source)
        val scanAnalysis = frame.analysis
        val gradeResult = frame.grade
        val files = mutableMapOf(
            originalName to sourceBitmap.jpeg(),
            reviewName to ReviewPainter.render(sourceBitmap, scanAnalysis, gradeResult, exam).jpeg(),
        )
        // When the crop yields null, no file is added and studentInfoFile is stored as null.
        val infoName = ReviewPainter.cropStudentInfo(
            sourceBitmap,
            scanAnalysis.studentInfoPoints,
        )?.let {
            files[studentInfoName] = it.jpeg()
            studentInfoName
        }
        // Each mark becomes a single-key map. The selected index is nested under "_0", and the
        // other cases carry an empty map.
        val questions = gradeResult.questions.map { row ->
            val mark: Map<String, Any> = when (val mark = row.mark) {
                is Mark.Selected -> mapOf("selected" to mapOf("_0" to mark.index))
                Mark.Blank -> mapOf("blank" to emptyMap<String, Int>())
                Mark.Multiple -> mapOf("multiple" to emptyMap<String, Int>())
                Mark.Uncertain -> mapOf("uncertain" to emptyMap<String, Int>())
            }
            mapOf("number" to row.number, "correct" to row.correct, "mark" to mark)
        }
        // The classroom is stored 1-based and is null when no classroom mark was read.
        val classroom = scanAnalysis.classroomMark.selectedIndex?.plus(1)
        // A grade mismatch takes precedence over the class check. For example, grade index 2
        // becomes 3 and matches exam grade 3, while an unread grade gives null and always
        // mismatches.
        val studentStatus = when {
            scanAnalysis.gradeMark.selectedIndex?.plus(1) != exam.gradeLevel -> "gradeMismatch"
            classroom == null -> "classNeedsReview"
            else -> "confirmed"
        }
        // Dividing by 1_000.0 keeps fractional seconds in createdAt.
        val root = mapper.valueToTree<JsonNode>(
            mapOf(
                "id" to scanID,
                "examID" to exam.id.uppercase(),
                // Seconds since 2001-01-01 UTC.
                "createdAt" to System.currentTimeMillis() / 1_000.0 - 978_307_200,
                "grade" to mapOf(
                    "modelIndex" to frame.grade.modelIndex,
                    "questions" to questions,
                    "manualAdjustment" to 0,
                    "reviewApproved" to false,
                ),
                "originalFile" to originalName,
                "reviewFile" to reviewName,
                "studentInfoFile" to infoName,
                "schoolStage" to exam.schoolStage.name,
                "gradeLevel" to exam.gradeLevel,
                "classroom" to classroom,
                "studentNumber" to frame.analysis.studentNumber,
                "studentName" to null,
                "studentDataStatus" to studentStatus,
                "layoutVersion" to "academicV5RTL",
                "gradedByTeacherID" to intent.getStringExtra("accountId"),
                "note" to "",
            ),
        )
        // Records are read before the save, so the new record is not among them. A failing check
        // counts as not a repeat, and the scan is saved either way.
        val duplicate = runCatching { ResultsDedupe.isRepeat(store.records(), root) }.getOrDefault(false)
        store.saveRecord(root, files)
        if (duplicate) {
            runOnUiThread {
                // The toast only warns; the repeated scan has already been stored.
                Toast.makeText(this, R.string.atom_repeat_scan, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Each gray byte becomes an opaque pixel with equal RGB. For example, the byte 0x80 reads as
     * -128, is masked to 128, and gives 0xFF808080.
     */
    private fun bitmap(frame: GrayRaster): Bitmap {
        val colors = IntArray(frame.width * frame.height) { index ->
            val value = frame.pixels[index].toInt() and 0xff
            (0xff shl 24) or (value shl 16) or (value shl 8) or value
        }
        return Bitmap.createBitmap(colors, frame.width, frame.height, Bitmap.Config.ARGB_8888)
    }

    private fun Bitmap.jpeg(): ByteArray = ByteArrayOutputStream().use { output ->
        check(compress(Bitmap.CompressFormat.JPEG, 86, output))
        output.toByteArray()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets any queued analysis finish but accepts no new tasks.
        worker.shutdown()
    }
}
