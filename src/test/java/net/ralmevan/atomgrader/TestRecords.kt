/*
 * Builds scan records the way saved scans look on disk and stores them through LocalData with real
 * JPEG images. Answer marks are turned into the wire shape with each question's correct choice
 * taken from the exam's key for the form.
 */
package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import net.ralmevan.atomgrader.client.LocalData

/** save(store, exam, marks, ...) stores a record as CameraActivity.saveScan does (marks: choice index, null blank, "m", "?") with real JPEGs; returns it. */
object TestRecords {
    fun save(
        store: LocalData, exam: JsonNode, marks: List<Any?>, form: Int = 0, classroom: Int? = 1, number: Int? = null,
        name: String? = null, createdAt: Double = 700_000_000.0, nameImage: Boolean = true,
    ): JsonNode {
        // Upper-case UUID; it prefixes every image file name of the record.
        val id = UUID.randomUUID().toString().uppercase()
        // A form with no key gives a missing node, and every correct value then reads as 0.
        val key = exam.path("answerKeys").path(form)
        // Original and review are 360×480; the 400×80 name crop is added only when nameImage is
        // true, and studentInfoFile is then null too.
        val images = mapOf("$id-original.jpg" to jpeg(360, 480, 0xE0E0E0), "$id-review.jpg" to jpeg(360, 480, 0xC8E6C9)) +
            if (nameImage) mapOf("$id-student-info.jpg" to jpeg(400, 80, 0xFFF3B0)) else emptyMap()
        // 3 becomes {"selected":{"_0":3}}, null becomes {"blank":{}}, "m" multiple, "?" uncertain;
        // any other non-Int value is "selected" with an empty map.
        val marked = marks.mapIndexed { q, mark ->
            val wire = when (mark) { null -> "blank"; "m" -> "multiple"; "?" -> "uncertain"; else -> "selected" }
            mapOf<String, Any>("number" to q + 1, "correct" to key.path(q).asInt(), "mark" to mapOf(wire to if (mark is Int) mapOf("_0" to mark) else emptyMap<String, Int>()))
        }
        // studentDataStatus is classNeedsReview exactly when classroom is null.
        val record = jacksonObjectMapper().valueToTree<JsonNode>(mapOf(
            "id" to id, "examID" to exam.path("id").asText().uppercase(), "createdAt" to createdAt,
            "grade" to mapOf("modelIndex" to form, "questions" to marked, "manualAdjustment" to 0, "reviewApproved" to false),
            "originalFile" to "$id-original.jpg", "reviewFile" to "$id-review.jpg", "studentInfoFile" to "$id-student-info.jpg".takeIf { nameImage },
            "schoolStage" to exam.path("schoolStage").asText(), "gradeLevel" to exam.path("gradeLevel").asInt(), "classroom" to classroom,
            "studentNumber" to number, "studentName" to name, "studentDataStatus" to if (classroom == null) "classNeedsReview" else "confirmed",
            "layoutVersion" to "academicV5RTL", "gradedByTeacherID" to "teacher", "note" to "",
        ))
        store.saveRecord(record, images)
        return record
    }

    /** A JPEG of [rgb] with a dark band, as a paper or name crop would carry ink. */
    fun jpeg(width: Int, height: Int, rgb: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run {
            color = Color(rgb); fillRect(0, 0, width, height)
            // The band starts at (width/8, height/3) and measures 3/4 × 1/6 of the image; for
            // 360×480 that is 270×80 at (45, 160).
            color = Color(0x303030); fillRect(width / 8, height / 3, width * 3 / 4, height / 6)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpeg", it) }.toByteArray()
    }
}
