/*
 * Pairs a grade and its scan analysis with a source of any type.
 */
package net.ralmevan.atomgrader.omr

data class AcceptedFrame<T>(
    val grade: Grade,
    val analysis: ScanAnalysis,
    val source: T,
)
