/*
 * Builds a SheetSpec for one exam from JSON layout files. The index file picks a variant and a
 * size entry, and exam settings fill the frame and grid file name templates. Drawing ops in the
 * frame file give the anchors, the info box, the bubbles and the code bars, while the grid file
 * gives the answer choice coordinates. Parsed trees are cached by path, so each file is opened at
 * most once per loader.
 */
package net.ralmevan.atomgrader.omr

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * The open function turns a relative path into a stream, and read closes that stream once parsing
 * finishes.
 */
class SheetSpecLoader(private val open: (String) -> InputStream) {
    private val mapper: ObjectMapper = jacksonObjectMapper()
    private val cache = mutableMapOf<String, JsonNode>()

    constructor(root: File) : this({ path -> FileInputStream(File(root, path)) })

    private fun read(path: String): JsonNode = cache.getOrPut(path) {
        open(path).use { mapper.readTree(it) }
    }

    private fun rect(n: JsonNode) = Rect(n["x"].asDouble(), n["y"].asDouble(), n["w"].asDouble(), n["h"].asDouble())
    private fun point(n: JsonNode) = Point(n["x"].asDouble(), n["y"].asDouble())

    fun load(exam: Exam): SheetSpec {
        // When student numbers are off, the nested nameVariant object replaces the index root.
        val variant = read("index.json").let { if (exam.studentNumberEnabled) it else it["nameVariant"] }
        // Sizes are keyed by placement name and then by question count as text, such as "40", and
        // a missing count entry rejects the exam.
        val size = variant["sizes"][exam.backupCodePlacement.name][exam.questionCount.toString()]
            ?: throw IllegalStateException("Unsupported question count")
        val frameFile = variant["frameFile"].asText()
            .replace("{alphabet}", exam.alphabet.name)
            .replace("{gradeCount}", exam.schoolStage.gradeCount.toString())
            .replace("{backupCodePlacement}", exam.backupCodePlacement.name)
            .replace("{frameKey}", size["frameKey"].asText())
        val gridFile = variant["gridFile"].asText()
            .replace("{choices}", exam.choicesPerQuestion.toString())
            .replace("{questionCount}", exam.questionCount.toString())
            .replace("{width}", size["width"].asText())
        val frame = read(frameFile)
        val grid = read(gridFile)
        val ops = frame["ops"].toList()
        // Classroom bubbles come from the op list for the default visible classroom count, not
        // from the main ops.
        val classroomVariant = frame["classroomVariants"][exam.defaultVisibleClassroomCount.toString()].toList()
        // Anchor squares are the black filled rects
        val anchors = ops
            .filter { it["kind"]?.asText() == "fillRect" && it["gray"]?.asDouble() == 0.0 }
            .map { rect(it["rect"]) }
        // Corner order follows the order of the ops in the frame file.
        require(anchors.size == 4) { "Expected four anchor squares" }
        // The second stroked rounded rect, at index 1, is taken as the student info box.
        val studentInfo = ops
            .filter { it["kind"]?.asText() == "strokeRoundedRect" }
            .map { rect(it["rect"]) }
            .getOrNull(1)
            ?: throw IllegalStateException("Missing student information rect")
        // Each question row holds choice coordinates as x/y pairs starting at index 2
        val answers = grid["questions"].map { q ->
            (0 until exam.choicesPerQuestion).map { i -> Point(q[i * 2 + 2].asDouble(), q[i * 2 + 3].asDouble()) }
        }
        val codeBars = ops.filter { it["kind"]?.asText() == "codeBar" }.map { c ->
            CodeBar(c["bit"].asInt(), c["orientation"].asText(), rect(c["rect"]), rect(c["thickRect"]))
        }
        return SheetSpec(
            width = size["width"].asDouble(),
            height = size["height"].asDouble(),
            widthMm = size["widthMm"].asDouble(),
            heightMm = size["heightMm"].asDouble(),
            corners = anchors.map { it.center },
            anchorSizes = anchors.map { it.w },
            studentInfo = studentInfo,
            form = loadBubbles("form", ops),
            grade = loadBubbles("grade", ops),
            classroom = loadBubbles("classroom", classroomVariant),
            student = loadBubbles("student", ops),
            answers = answers,
            codeBars = codeBars
        )
    }

    /**
     * Sorting by each op's index field makes list position equal the bubble index, whatever the
     * order in the file.
     */
    private fun loadBubbles(role: String, ops: List<JsonNode>): List<Point> = ops
        .filter { it["kind"]?.asText() == "bubble" && it["role"]?.asText() == role }
        .sortedBy { it["index"].asInt() }
        .map { point(it["center"]) }
}
