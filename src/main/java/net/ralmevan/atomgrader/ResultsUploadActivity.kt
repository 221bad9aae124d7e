/*
 * Shows a screen that uploads one exam's saved results for an account and can then add
 * student-name and paper images. onCreate reads the records off the main thread and keeps the
 * latest one per student. It then builds a form with two checkboxes, a status line and a send
 * button. After the user confirms, all scores go up in one call first, and image tasks are queued
 * and run by runBoundedUploads only if that call returns. encodedImage shrinks and recompresses
 * each image until its Base64 text fits a size limit.
 */
package net.ralmevan.atomgrader

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.LocalData
import net.ralmevan.atomgrader.client.ResultMapper
import net.ralmevan.atomgrader.client.ResultsDedupe
import net.ralmevan.atomgrader.client.runBoundedUploads

class ResultsUploadActivity : AtomActivity() {
    override val requiresUnlockedAccount = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If either extra is missing, the activity finishes and returns before any layout is
        // built.
        val accountId = intent.getStringExtra("accountId") ?: return finish()
        val examId = intent.getStringExtra("examId") ?: return finish()
        val activity = this
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 32, 24, 24)
            layoutDirection = resources.configuration.layoutDirection
        }
        atomForm(layout, R.string.upload_results_title)
        lifecycleScope.launch {
            // The exam id is compared ignoring case, so a record with no examID field is dropped.
            val (data, records) = withContext(Dispatchers.IO) {
                val data = LocalData(filesDir.resolve("ATOMOMR"), accountId)
                data to data.records().filter { it["examID"]?.asText().equals(examId, true) }
            }
            // Only the latest record per student is counted, shown and uploaded.
            val latest = ResultsDedupe.latestPerStudent(records)
            layout.addText(activity, getString(R.string.upload_results_title))
            layout.addText(activity, getString(R.string.saved_papers_count, latest.size))
            layout.addText(activity, getString(R.string.upload_retention))
            val names = CheckBox(activity).apply { text = getString(R.string.upload_names) }
            layout.addView(names)
            val papers = CheckBox(activity).apply { text = getString(R.string.upload_papers) }
            layout.addView(papers)
            val status = TextView(activity)
            layout.addView(status)
            val send = Button(activity).apply {
                text = getString(R.string.send)
                // The button stays disabled when there is nothing to send.
                isEnabled = latest.isNotEmpty()
            }
            send.setOnClickListener {
                AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.upload_confirm))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.send)) { _, _ ->
                        send.isEnabled = false
                        status.text = getString(R.string.upload_sending)
                        // The checkbox states are read here, on the main thread, so toggling them
                        // during an upload does not change that upload.
                        val sendNames = names.isChecked
                        val sendPapers = papers.isChecked
                        lifecycleScope.launch {
                            // Lets the catch block tell whether the scores reached the server
                            // before the exception.
                            var scoresOk = false
                            var failures = 0
                            try {
                                withContext(Dispatchers.IO) {
                                    val api = SessionHolder.api
                                    val uploads = latest.map(ResultMapper::toUpload)
                                    // The exam id is lowercased here and in every image call, so
                                    // all requests use the same form.
                                    api.sendResults(examId.lowercase(), uploads)
                                    scoresOk = true
                                    val tasks = ArrayList<(() -> Unit)>()
                                    latest.forEach { result ->
                                        val sid = result["id"].asText().lowercase()
                                        // A name task is queued only when studentInfoFile is
                                        // present and not JSON null; name images are capped at
                                        // 1000 px on the longest side and 300,000 Base64
                                        // characters.
                                        if (sendNames) result["studentInfoFile"]?.takeUnless { it.isNull }?.asText()?.let { file -> tasks.add { SessionHolder.api.sendNameImage(examId.lowercase(), sid, activity.encodedImage(data.image(file), 1000, 300_000)) } }
                                        // Paper images get larger limits of 1800 px and 2,000,000
                                        // characters.
                                        if (sendPapers) result["originalFile"]?.takeUnless { it.isNull }?.asText()?.let { file -> tasks.add { SessionHolder.api.sendPaperImage(examId.lowercase(), sid, activity.encodedImage(data.image(file), 1800, 2_000_000)) } }
                                    }
                                    val progress = AtomicInteger(0)
                                    // The returned count is kept as the number of failed image
                                    // uploads shown at the end.
                                    failures = runBoundedUploads(tasks, 3, 3, onProgress = { uploaded, total ->
                                        // report monotonically — out-of-order completions must not step backwards
                                        runOnUiThread { if (uploaded > progress.get()) { progress.set(uploaded); status.text = getString(R.string.upload_progress, uploaded, total) } }
                                    })
                                }
                                // This runs back on the main thread once the IO block has
                                // finished.
                                status.text = if (failures == 0) getString(R.string.ui_270beffc12c2) else getString(R.string.image_failures, failures)
                            } catch (e: Exception) {
                                // A different message is shown when the scores were already sent
                                // and only a later step threw.
                                status.text = if (scoresOk)
                                    getString(R.string.ui_966c66c5b1c8)
                                else
                                    getString(R.string.upload_failed)
                            } finally {
                                // The button is enabled again after success or failure, so the
                                // user can retry.
                                send.isEnabled = true
                            }
                        }
                    }.show()
            }
            layout.addView(send)
        }
    }

    private fun LinearLayout.addText(activity: ResultsUploadActivity, text: String) {
        addView(TextView(activity).apply { this.text = text; textSize = 16f; setPadding(0, 8, 0, 8) })
    }

    fun encodedImage(bytes: ByteArray, maxSide: Int, maxChars: Int): String {
        // Decoding only the bounds reads the width and height without allocating pixels; zero or
        // negative sizes mean the bytes did not decode.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        require(options.outWidth > 0 && options.outHeight > 0) { "Invalid image" }
        var sample = 1
        // Doubles the sample until the longest side is at most twice maxSide, e.g. 6000 px with
        // maxSide 1000 gives 6000, 3000, then 1500, so sample is 4.
        while (maxOf(options.outWidth, options.outHeight) / sample > maxSide * 2) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: error("Invalid image")
        // The scale is never above 1, so images are never enlarged; the 1500 px example gives
        // 1000/1500 ≈ 0.667, which brings it to 1000 px.
        val scale = minOf(1.0, maxSide.toDouble() / maxOf(decoded.width, decoded.height))
        // maxOf(1, …) keeps each side at least one pixel after rounding.
        val scaled = if (scale < 1.0) Bitmap.createScaledBitmap(decoded, maxOf(1, (decoded.width * scale).roundToInt()), maxOf(1, (decoded.height * scale).roundToInt()), true) else decoded
        // Tries falling JPEG qualities and returns the first result whose Base64 length fits
        // maxChars.
        for (quality in listOf(82, 70, 55, 40, 25)) {
            val output = ByteArrayOutputStream().use {
                check(scaled.compress(Bitmap.CompressFormat.JPEG, quality, it))
                it.toByteArray()
            }
            val encoded = Base64.getEncoder().encodeToString(output)
            if (encoded.length <= maxChars) return encoded
        }
        // Reached only when even quality 25 is over the limit.
        error("Image too large")
    }
}
