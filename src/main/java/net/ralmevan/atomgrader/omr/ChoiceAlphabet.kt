/*
 * Gives five choice labels, in Arabic or Latin letters, for each alphabet.
 */
package net.ralmevan.atomgrader.omr

enum class ChoiceAlphabet {
    arabic, english;

    val labels: List<String>
        get() = if (this == arabic) listOf("أ", "ب", "ج", "د", "هـ") else listOf("A", "B", "C", "D", "E")
}
