package net.ralmevan.atomgrader

/** The exam screen's actions; a null action hides its row. */
class ExamActions(
    onOpen: () -> Unit,
    onCamera: () -> Unit,
    onPDF: () -> Unit,
    onEdit: (() -> Unit)?,
    onEditPage: ((Int) -> Unit)?,
    onPapers: () -> Unit,
    onExport: (() -> Unit)?,
    onUploadResults: () -> Unit,
    onExportRecords: () -> Unit,
    onPrintSheet: ((SheetFormat) -> Unit)?,
) {
    val back = onOpen
    val scan = onCamera
    val print = onPDF
    val edit = onEdit
    val key = onEditPage
    val papers = onPapers
    val export = onExport
    val upload = onUploadResults
    val website = onExportRecords
    val exportSheet = onPrintSheet
}
