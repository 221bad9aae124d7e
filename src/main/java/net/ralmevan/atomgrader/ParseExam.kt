package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode

import net.ralmevan.atomgrader.omr.Exam
import net.ralmevan.atomgrader.omr.SheetSpec
import net.ralmevan.atomgrader.omr.SheetSpecLoader

// Converts the exam node to Exam and loads its SheetSpec from the assets.
// Fails with IllegalArgumentException if no key model is chosen and not all keys are complete,
// or if the chosen key model is out of range.
internal suspend fun parseExam(node: JsonNode, activity: CameraActivity): Result<Pair<Exam, SheetSpec>> = runCatching {
    val parsed = node.toScanExam()
    val chosenIsComplete = if (activity.keyModel < 0) {
        parsed.allKeysComplete
    } else {
        // Only a valid index passes; with modelCount 3, only 0, 1 or 2 do. That key's completeness
        // isn't checked here.
        activity.keyModel in 0..<parsed.modelCount
    }
    // The failure comes back inside the Result rather than being thrown, and the sheet spec is
    // then never loaded.
    require(chosenIsComplete)
    val sheetSpec = SheetSpecLoader { id -> activity.assets.open("sheet-spec/$id") }.load(parsed)
    parsed to sheetSpec
}
