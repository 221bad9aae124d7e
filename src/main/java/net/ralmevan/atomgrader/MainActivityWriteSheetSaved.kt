/*
 * Builds a printable sheet for one form of the exam and writes it in the given format to the
 * target Uri, turning any thrown failure into false.
 */
package net.ralmevan.atomgrader

import android.net.Uri
import com.fasterxml.jackson.databind.JsonNode

internal suspend fun MainActivity.writeSheetSaved(
    exam: JsonNode,
    form: Int,
    target: Uri,
    format: SheetFormat
): Boolean = runCatching {
    val scanExam = exam.toScanExam()
    val sheet = PrintableSheet(assets, scanExam, form)
    checkNotNull(contentResolver.openOutputStream(target)).use { sheet.write(it, format) }
}.isSuccess
