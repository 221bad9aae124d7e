/*
 * Converts typed answer keys, one line per form, into choice indices, where a dash yields null.
 */
package net.ralmevan.atomgrader.omr

object AnswerKeys {
    fun parse(text: String, models: Int, questions: Int, choices: Int): List<List<Int?>> {
        // Accepts 1–4 forms, 1–100 questions and 4–5 choices; anything else throws
        // IllegalArgumentException.
        require(models in 1..4 && questions in 1..100 && choices in 4..5)
        val lines = text.trim().lines()
        require(lines.size == models) { "Enter one line for each form" }
        val labels = mapOf(
            "A" to 0, "B" to 1, "C" to 2, "D" to 3, "E" to 4,
            "أ" to 0, "ا" to 0, "ب" to 1, "ج" to 2, "د" to 3, "ه" to 4, "هـ" to 4,
        )
        // Commas, Arabic commas or whitespace separate answers, so "A, ب C" parses to [0, 1, 2].
        return lines.map { line ->
            val values = line.trim().split(Regex("[,،\\s]+"))
            require(values.size == questions) { "Each form must have exactly $questions answers" }
            // A label at or beyond the choice count, such as E with 4 choices, is rejected.
            values.map { raw ->
                if (raw == "-") null
                else labels[raw.uppercase()]?.takeIf { it < choices }
                    ?: throw IllegalArgumentException("Invalid choice: $raw")
            }
        }
    }
}
