/*
 * Writes the exam results as a workbook to the target Uri and returns false if anything throws
 * instead of propagating the error.
 */
package net.ralmevan.atomgrader

import android.net.Uri
import com.fasterxml.jackson.databind.JsonNode

internal suspend fun MainActivity.writeSpreadsheetSaved(
    target: Uri,
    labels: ExportLabels,
    exam: JsonNode,
    results: List<JsonNode>,
    options: ExportOptions
): Boolean = runCatching {
    // A null stream fails checkNotNull and yields false; a blank file name, null local, or failed
    // image load gives that result no image rather than aborting.
    checkNotNull(contentResolver.openOutputStream(target)).use { output ->
        ResultsWorkbook.write(
            output,
            labels,
            exam,
            results,
            options
        ) { result ->
            result.path("studentInfoFile").asText("")
                .takeIf(String::isNotBlank)
                ?.let { name -> runCatching { nameJpeg(checkNotNull(local).image(name)) }.getOrNull() }
        }
    }
}.isSuccess
