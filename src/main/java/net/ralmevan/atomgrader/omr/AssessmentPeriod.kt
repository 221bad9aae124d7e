package net.ralmevan.atomgrader.omr

enum class AssessmentPeriod {
    firstPeriod,
    secondPeriod,
    classTest,
    shortQuiz,
    diagnostic,
    midterm,
    final,
}
