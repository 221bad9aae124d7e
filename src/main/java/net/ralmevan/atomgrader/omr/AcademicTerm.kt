/*
 * Three academic terms, each carrying an integer value from 1 to 3.
 */
package net.ralmevan.atomgrader.omr

enum class AcademicTerm(val rawValue: Int) {
    first(1),
    second(2),
    third(3),
}
