/*
 * Holds the exam screen's callbacks under shorter property names. edit, key, export and
 * exportSheet may be null and so hide their rows; the other six are always set.
 */
package net.ralmevan.atomgrader

/** The exam screen's actions; a null action hides its row. */
class ExamActions(
    onBack: () -> Unit,
    onCamera: () -> Unit,
    onPrintPdf: () -> Unit,
    onEdit: (() -> Unit)?,
    onEditPage: ((Int) -> Unit)?,
    onPapers: () -> Unit,
    onExport: (() -> Unit)?,
    onUploadResults: () -> Unit,
    onWebsite: () -> Unit,
    onPrintSheet: ((SheetFormat) -> Unit)?,
) {
    val back = onBack
    val scan = onCamera
    val print = onPrintPdf
    val edit = onEdit
    /**
     * key holds the onEditPage callback, which takes an Int argument.
     */
    val key = onEditPage
    val papers = onPapers
    val export = onExport
    val upload = onUploadResults
    val website = onWebsite
    val exportSheet = onPrintSheet
}
