/*
 * Holds what was read from one scanned sheet: corners, marks for each field, side code matches and
 * reference points. studentNumber combines two digit marks.
 */
package net.ralmevan.atomgrader.omr

data class ScanAnalysis(
    val corners: List<Point>,
    val form: Mark,
    val gradeMark: Mark,
    val classroomMark: Mark,
    val studentNumberMarks: List<Mark>,
    val answers: List<Mark>,
    val sideCodeMatches: List<SideSheetCode.Match>,
    val fiducialSize: Double,
    val studentInfoPoints: List<Point> = emptyList(),
    val formPoints: List<Point> = emptyList(),
    val bubblePoints: List<List<Point>> = emptyList(),
) {
    val studentNumber: Int?
        get() {
            // For example, marks s4 then s7 give 47. Any mark that is not Selected gives null, and
            // s0 then s0 gives 0, which is rejected as outside 1..99.
            if (studentNumberMarks.size != 2) return null
            val tens = studentNumberMarks[0].selectedIndex ?: return null
            val ones = studentNumberMarks[1].selectedIndex ?: return null
            val value = tens * 10 + ones
            return value.takeIf { it in 1..99 }
        }
}
