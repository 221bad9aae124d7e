package net.ralmevan.atomgrader

import net.ralmevan.atomgrader.client.ResultsSort

/** The export dialog's choices; sort is a ResultsSort mode. */
data class ExportOptions(
    val includeAnswers: Boolean = true,
    val binary: Boolean = false,
    val sort: Int = ResultsSort.ACADEMIC,
    val nameImages: Boolean = false,
)
