package net.ralmevan.atomgrader.omr

/** All geometric facts needed to run OMR on one rendered sheet. */
data class SheetSpec(
    val width: Double, val height: Double,
    val widthMm: Double, val heightMm: Double,
    val corners: List<Point>,      // anchor square centers
    val anchorSizes: List<Double>, // anchor square side lengths, same order as corners
    val studentInfo: Rect,         // student-info rounded stroke rect
    val form: List<Point>,         // form bubbles, by index
    val grade: List<Point>,        // grade bubbles, by index
    val classroom: List<Point>,    // classroom bubbles, by index
    val student: List<Point>,      // student bubbles, by index
    val answers: List<List<Point>>,// questionCount x choicesPerQuestion
    val codeBars: List<CodeBar>)
