/*
 * Pairs a stage with a level; generated equality compares both.
 */
package net.ralmevan.atomgrader

data class AtomGrade(val stage: AtomStage, val level: Int)
