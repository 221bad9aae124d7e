package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode
import net.ralmevan.atomgrader.omr.AcademicTerm
import net.ralmevan.atomgrader.omr.AssessmentPeriod
import net.ralmevan.atomgrader.omr.BackupCodePlacement
import net.ralmevan.atomgrader.omr.ChoiceAlphabet
import net.ralmevan.atomgrader.omr.Exam
import net.ralmevan.atomgrader.omr.SchoolStage

// Reads the exam document the editor saves; missing or unknown values take Exam's defaults.
fun JsonNode.toScanExam(): Exam {
    val questions = path("questionCount").asInt()
    val models = path("modelCount").asInt()
    val keys = path("answerKeys")
    return Exam(
        id = path("id").asText(),
        title = path("title").asText(""),
        questionCount = questions,
        choicesPerQuestion = path("choicesPerQuestion").asInt(4),
        alphabet = enumOr(path("alphabet"), ChoiceAlphabet.arabic),
        modelCount = models,
        schoolStage = enumOr(path("schoolStage"), SchoolStage.secondary),
        gradeLevel = path("gradeLevel").asInt(1),
        academicYear = path("academicYear").asText(""),
        academicTerm = AcademicTerm.entries.firstOrNull { it.rawValue == path("academicTerm").asInt() } ?: AcademicTerm.first,
        assessmentPeriod = enumOr(path("assessmentPeriod"), AssessmentPeriod.firstPeriod),
        ownerTeacherID = path("ownerTeacherID").takeIf { it.isTextual }?.asText(),
        requiresSheetIdentity = path("requiresSheetIdentity").asBoolean(true),
        backupCodePlacement = enumOr(path("backupCodePlacement"), BackupCodePlacement.none),
        defaultVisibleClassroomCount = path("defaultVisibleClassroomCount").asInt(10),
        defaultPrefilledClassroom = path("defaultPrefilledClassroom").takeIf { it.isInt }?.asInt(),
        studentNumberEnabled = path("studentNumberEnabled").asBoolean(false),
        answerKeys = List(models) { m -> List(questions) { q -> keys.path(m).path(q).takeIf { it.isInt }?.asInt() } },
    )
}

private inline fun <reified T : Enum<T>> enumOr(node: JsonNode, default: T): T =
    enumValues<T>().firstOrNull { it.name == node.asText() } ?: default
