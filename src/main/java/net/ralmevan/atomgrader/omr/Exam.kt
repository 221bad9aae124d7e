/*
 * Holds an exam's setup and one answer key per model, where each key lists a chosen choice index
 * per question, or null if it is unset. Completeness checks gate access to a key, and identity()
 * copies selected fields into a SideSheetCode.Identity.
 */
package net.ralmevan.atomgrader.omr

import java.util.UUID

data class Exam(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val questionCount: Int,
    val choicesPerQuestion: Int,
    val alphabet: ChoiceAlphabet = ChoiceAlphabet.arabic,
    val modelCount: Int,
    val schoolStage: SchoolStage = SchoolStage.secondary,
    val gradeLevel: Int = 1,
    val academicYear: String = "",
    val academicTerm: AcademicTerm = AcademicTerm.first,
    val assessmentPeriod: AssessmentPeriod = AssessmentPeriod.firstPeriod,
    val ownerTeacherID: String? = null,
    val requiresSheetIdentity: Boolean = true,
    val backupCodePlacement: BackupCodePlacement = BackupCodePlacement.none,
    val defaultVisibleClassroomCount: Int = 10,
    val defaultPrefilledClassroom: Int? = null,
    val studentNumberEnabled: Boolean = false,
    val answerKeys: List<List<Int?>> = List(modelCount) { List(questionCount) { null } },
) {
    // A key is complete when the model index exists, it has exactly questionCount entries, and
    // every entry is non-null within 0 until choicesPerQuestion; with 4 choices, an entry of 4
    // fails.
    fun keyIsComplete(model: Int): Boolean =
        model in 0 until answerKeys.size &&
            answerKeys[model].size == questionCount &&
            answerKeys[model].all { it != null && it in 0 until choicesPerQuestion }

    // Only models 0 until modelCount are checked, so any extra lists in answerKeys are ignored.
    val allKeysComplete: Boolean
        get() = (0 until modelCount).all(::keyIsComplete)

    // filterNotNull removes nothing here, since completeness already excludes nulls.
    fun key(model: Int): List<Int>? =
        if (keyIsComplete(model)) answerKeys[model].filterNotNull() else null

    fun identity(): SideSheetCode.Identity = SideSheetCode.Identity(
        id = id,
        ownerTeacherID = ownerTeacherID,
        academicYear = academicYear,
        academicTerm = academicTerm.rawValue,
        assessmentPeriod = assessmentPeriod.name,
        questionCount = questionCount,
    )
}
