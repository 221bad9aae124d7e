/*
 * Builds a prompt asking a chat assistant for multiple-choice answer keys. It then reads the
 * pasted replies back into per-form answers and merges several replies by vote. prompt fixes the
 * reply layout, one "FORM X:" line per form plus an UNSURE line, which the regexes below expect.
 * parse splits one reply at those labels and checks each question number and letter against the
 * form's size and choice count, collecting every problem as a text error instead of failing.
 * review parses each non-blank reply and, for every question of every form, compares the votes to
 * give a value and a status.
 */
package net.ralmevan.atomgrader.omr

object SmartPaste {
    private const val letters = "ABCDE"
    /**
     * Group 1 holds the form letter and stays empty for the UNSURE label, which is how parse tells
     * the two kinds of section apart.
     */
    private val marker = Regex("FORM\\s*([A-D]|أ|ب|ج|د)\\s*:|UNSURE\\s*:", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
    /**
     * Matches answers such as "12:C", "7) ب" or "3 - B?". Group 1 is the number, group 2 is one
     * letter or ?, and group 3 is an optional trailing ? that flags an unsure answer. The
     * lookahead rejects a letter that starts a longer Latin or Arabic word, so "2 Apples" is not
     * read as an answer.
     */
    private val entry = Regex("(\\d{1,3})\\s*[:\\-).]?\\s*(هـ|[A-Za-zأإآابجده]|\\?)(?![A-Za-z\\u0600-\\u06FF])(\\s*\\?)?")
    /**
     * Matches UNSURE items like "A-7" or "ب - 12": group 1 is the form letter and group 2 the
     * question number.
     */
    private val unsure = Regex("([A-D]|أ|ب|ج|د)\\s*-\\s*(\\d{1,3})", RegexOption.IGNORE_CASE)
    /**
     * formCount is clamped to 1..4 wherever it is used, so the prompt always names between one and
     * four forms, labelled from A; the choice list takes at most the five letters A to E.
     */
    fun prompt(questionCount: Int, choices: Int, formCount: Int): String {
        val intro = "You are helping a teacher prepare the answer key of a multiple-choice exam. " +
            "Accuracy matters more than speed: a wrong key gives real students wrong grades."
        val files = "ATTACHED: ${formCount.coerceIn(1, 4)} exam file(s), one per exam form, in this order: " +
            letters.take(formCount.coerceIn(1, 4)).map { it.toString() }.joinToString(", ") +
            ". If you cannot see an attached exam, reply only: NO FILE"
        val core = "Each form has exactly $questionCount questions. Each question has $choices choices: " +
            letters.take(choices).toList().joinToString(", ") + "."
        val reading = "HOW TO READ THE FILES\n" +
            "- Read every page from the first to the last, including tables, figures, diagrams, images and scanned or handwritten text. Do not skip any page.\n" +
            "- Questions may be in Arabic, English or both. Arabic choice letters map by position: أ=A, ب=B, ج=C, د=D, هـ=E. " +
            "Choices numbered 1, 2, 3, 4 (or ١, ٢, ٣, ٤) also map by position: the first choice is A, the second is B, and so on.\n" +
            "- Convert Arabic-Indic digits (٠١٢٣٤٥٦٧٨٩) to 0123456789. Your reply uses the digits 0-9 only.\n" +
            "- Number the questions 1 to $questionCount in the order they appear in the file. If the file restarts its numbering in a new section, keep counting.\n" +
            "- True/false questions: the first option shown is A, the second is B."
        val answering = "HOW TO ANSWER\n" +
            "- Solve each question on its own and carefully. Check every calculation twice.\n" +
            "- Never guess from patterns: do not assume the answers repeat, rotate or are spread evenly over the letters.\n" +
            "- Each form is a separate exam. Even if two forms share questions in a different order, solve each file by itself; never copy one form's key to another.\n" +
            "- If the file already marks an answer, check it yourself before using it.\n" +
            "- If you are not fully sure, still give your best choice and put ? right after it, for example 7:C?\n" +
            "- If a question is missing, unreadable or has no correct choice, write ? as its answer, for example 7:?\n" +
            "- Give exactly one letter per question, only from ${letters.take(choices).toList().joinToString(", ")}."
        val reply = "REPLY FORMAT\n" +
            "Your visible reply must be ONLY the block below, inside one code block: no title, no explanation, no working. " +
            "Write every question from 1 to $questionCount, one line per form, with the form labels exactly as shown.\n\n" +
            letters.take(formCount.coerceIn(1, 4)).map { it.toString() }.joinToString("\n") {
                "FORM $it: 1:X, 2:X, 3:X, ... , $questionCount:X"
            } + "\nUNSURE: A-7, B-12      (list every question you marked with ?, or write NONE)\n\n" +
            "X is one of ${letters.take(choices).toList().joinToString(", ")}."
        // The file list and the question count sit on consecutive lines; the other sections are separated by a blank line.
        return listOf(intro, files + "\n" + core, reading, answering, reply).joinToString("\n\n")
    }
    // Maps Latin and Arabic choice letters to their position.
    private fun index(raw: String): Int? = when (raw.uppercase()) {
        "A", "ا", "آ", "أ", "إ" -> 0
        "B", "ب" -> 1
        "C", "ج" -> 2
        "D", "د" -> 3
        "E", "ه", "هـ" -> 4
        else -> null
    }
    private data class Reply(val forms: Map<String, Map<Int, Answer>>, val errors: List<String>)
    /**
     * value is a choice index counting from 0, or null for a question answered with a bare ?.
     */
    data class Answer(val value: Int?, val unsure: Boolean)
    /**
     * Text before the first label is ignored, and a form labelled twice has both bodies joined, so
     * any number appearing in both counts as a duplicate.
     */
    private fun parse(text: String, forms: Map<String, Int>, choices: Int): Reply {
        /**
         * Asterisks and backticks become spaces so markdown bold or a code fence, as in "FORM
         * **A**:", does not break the label or entry patterns.
         */
        val doc = text.replace('*', ' ').replace('`', ' ')
        val hits = marker.findAll(doc).toList()
        val sections = mutableMapOf<String, String>()
        var unsureSection = ""
        hits.forEachIndexed { i, hit ->
            val end = hits.getOrNull(i + 1)?.range?.first ?: doc.length
            val body = doc.substring(hit.range.last + 1, end)
            val form = hit.groupValues[1]
            if (form.isNotEmpty()) {
                // Arabic form letters go through index to A–D, so "FORM ب:" and "FORM B:" fill the
                // same section.
                val key = letters[index(form) ?: 0].toString()
                sections[key] = sections[key].orEmpty() + " " + body
            } else {
                unsureSection += " " + body
            }
        }
        val errors = mutableListOf<String>()
        /**
         * forms maps each form label to its question count; a form with no section yields an empty
         * map and a single error rather than one error per question.
         */
        val result = forms.mapValues { (key, count) ->
            val section = sections[key]
            if (section == null) {
                errors += "$key: form is missing"
                return@mapValues mutableMapOf<Int, Answer>()
            }
            val rows = mutableMapOf<Int, Answer>()
            val seen = mutableSetOf<Int>()
            val rejected = mutableSetOf<Int>()
            entry.findAll(section).forEach { hit ->
                val number = hit.groupValues[1].toInt()
                val raw = hit.groupValues[2]
                if (number !in 1..count) {
                    errors += "$key: question $number is outside 1-$count"
                } else if (!seen.add(number)) {
                    errors += "$key: question $number appears more than once"
                    rows.remove(number)
                    rejected += number
                } else if (raw == "?") {
                    rows[number] = Answer(null, true)
                } else {
                    val value = index(raw)
                    // A known letter past the choice count, such as E when choices is 4, is
                    // rejected; a letter index does not know, such as the template's X, is
                    // reported as written.
                    if (value == null || value >= choices) {
                        errors += "$key: question $number has a letter outside the choices (${if (value != null) letters[value] else raw})"
                        rejected += number
                    } else {
                        rows[number] = Answer(value, hit.groupValues[3].isNotEmpty())
                    }
                }
            }
            (1..count).filter { it !in seen }.forEach {
                errors += "$key: question $it is missing"
            }
            // Rejected numbers are cleared at the end so none of them keeps an answer in the
            // result.
            rejected.forEach { rows.remove(it) }
            rows
        }.toMutableMap()
        /**
         * UNSURE items only flag answers that already exist; items for unknown forms or unanswered
         * questions are skipped.
         */
        unsure.findAll(unsureSection).forEach {
            val value = index(it.groupValues[1]) ?: return@forEach
            val key = letters[value].toString()
            val number = it.groupValues[2].toInt()
            result[key]?.get(number)?.let { old -> result[key]?.set(number, old.copy(unsure = true)) }
        }
        return Reply(result, errors)
    }
    data class Vote(val reply: Int, val value: Int, val unsure: Boolean)
    /**
     * status is missing, conflict, unsure or agreed as chosen in review; value is null when there
     * are no votes or when no choice has a strict majority.
     */
    data class Cell(val value: Int?, val status: String, val votes: List<Vote>)
    data class Result(val cells: Map<String, List<Cell>>, val errors: List<String>)
    fun review(texts: List<String>, forms: Map<String, Int>, choices: Int): Result {
        /**
         * Blank replies are dropped before parsing, so a reply's index here and in Vote.reply
         * counts only non-blank texts.
         */
        val replies = texts.filter { it.isNotBlank() }.map { parse(it, forms, choices) }
        /**
         * Errors get a "1) ", "2) " prefix only when there is more than one reply.
         */
        val errors = replies.mapIndexed { i, reply ->
            reply.errors.map { error -> if (replies.size > 1) "${i + 1}) $error" else error }
        }.flatten().toMutableList()
        val cells = forms.mapValues { (key, count) ->
            (1..count).map { number ->
                val votes = replies.mapIndexedNotNull { i, reply ->
                    reply.forms[key]?.get(number)?.value?.let { Vote(i, it, reply.forms[key]?.get(number)?.unsure == true) }
                }
                when {
                    // Statuses are tried in order. No votes gives missing. Any disagreement gives
                    // conflict: votes 1, 1, 2 give value 1 since 2*2 > 3, while votes 1, 2 give
                    // null. Full agreement with any unsure flag gives unsure, and otherwise
                    // agreed.
                    votes.isEmpty() -> Cell(null, "missing", votes)
                    // On disagreement, keep the value held by more than half of the votes, if any.
                    votes.any { it.value != votes[0].value } -> Cell(votes.groupingBy { it.value }.eachCount().entries.firstOrNull { it.value * 2 > votes.size }?.key, "conflict", votes)
                    votes.any { it.unsure } -> Cell(votes[0].value, "unsure", votes)
                    else -> Cell(votes[0].value, "agreed", votes)
                }
            }
        }
        return Result(cells, errors)
    }
}
