package net.ralmevan.atomgrader

/** Column labels for the workbook, resolved on the main thread; stageNames maps stage keys to names. */
data class ExportLabels(
    val studentNumber: String,
    val studentName: String,
    val stage: String,
    val grade: String,
    val classroom: String,
    val form: String,
    val correct: String,
    val total: String,
    val key: String,
    val review: String,
    val stageNames: Map<String, String>,
)
