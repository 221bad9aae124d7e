/*
 * Bundles a frame source of any type with its ScanAnalysis and sharpness value.
 */
package net.ralmevan.atomgrader.omr

data class FrameCandidate<T>(
    val sharpness: Double,
    val analysis: ScanAnalysis,
    val source: T,
)
