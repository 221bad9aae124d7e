/*
 * Builds a 28-bit identity code for an exam sheet and scores an observed code against an expected
 * one. bits joins the fixed sync pattern, a 10-bit hash of the owning teacher and a 14-bit hash of
 * the exam fields plus model index, each cut from SHA-256 by hashBits. match counts mismatches
 * over the whole code and over each segment, and Match.isAccepted applies the tolerances.
 * legacyBits builds a separate 36-bit form from one unprefixed hash.
 */
package net.ralmevan.atomgrader.omr

import java.security.MessageDigest

object SideSheetCode {
    /**
     * Equals the 4 sync bits plus teacherBitCount plus examBitCount: 4 + 10 + 14.
     */
    const val bitCount: Int = 28
    const val examToleratedBitErrors: Int = 1
    const val teacherToleratedBitErrors: Int = 1
    const val toleratedBitErrors: Int = 2

    const val examBitCount: Int = 14
    const val teacherBitCount: Int = 10
    const val legacyBitCount: Int = 36
    val syncBits: List<Boolean> = listOf(true, false, true, true)

    data class Identity(
        val id: String,
        val ownerTeacherID: String?,
        val academicYear: String,
        val academicTerm: Int,
        val assessmentPeriod: String,
        val questionCount: Int
    )

    data class Match(val total: Int, val teacher: Int, val exam: Int) {
        // Sync-bit errors count only toward total, so two flipped sync bits (total 2, teacher 0,
        // exam 0) pass, while two teacher-bit errors fail even though total is also 2.
        val isAccepted: Boolean
            get() = total <= toleratedBitErrors &&
                teacher <= teacherToleratedBitErrors &&
                exam <= examToleratedBitErrors
    }

    fun bits(exam: Identity, modelIndex: Int): List<Boolean> = syncBits + teacherBits(exam) + examBits(exam, modelIndex)

    fun legacyBits(exam: Identity, modelIndex: Int): List<Boolean> {
        val value = listOf(exam.id.lowercase(), exam.ownerTeacherID ?: "local", exam.academicYear, exam.academicTerm.toString(), exam.assessmentPeriod, exam.questionCount.toString(), modelIndex.toString()).joinToString("|")
        // 4 sync bits plus 32 hash bits gives legacyBitCount of 36.
        return syncBits + hashBits(value, count = legacyBitCount - 4)
    }

    // Layout: 4 sync bits, then the teacher bits, then the exam bits.
    fun match(observed: List<Boolean>, expected: List<Boolean>): Match {
        // A length mismatch yields Int.MAX_VALUE in every field, so isAccepted is false.
        if (observed.size != bitCount || expected.size != bitCount) {
            return Match(total = Int.MAX_VALUE, teacher = Int.MAX_VALUE, exam = Int.MAX_VALUE)
        }

        return Match(
            total = hammingDistance(observed, expected),
            teacher = hammingDistance(observed.subList(4, 4 + teacherBitCount), expected.subList(4, 4 + teacherBitCount)),
            exam = hammingDistance(observed.subList(4 + teacherBitCount, bitCount), expected.subList(4 + teacherBitCount, bitCount))
        )
    }

    fun hammingDistance(lhs: List<Boolean>, rhs: List<Boolean>): Int {
        if (lhs.size != rhs.size) {
            return Int.MAX_VALUE
        }

        return lhs.zip(rhs).count { it.first != it.second }
    }

    fun teacherBits(exam: Identity): List<Boolean> {
        // A null owner hashes as "local", so all exams without an owner share the same teacher
        // bits.
        val teacherID = exam.ownerTeacherID ?: "local"
        return hashBits("atomgrader.teacher|$teacherID", count = teacherBitCount)
    }

    fun examBits(exam: Identity, modelIndex: Int): List<Boolean> {
        val value = listOf(
            "atomgrader.exam",
            exam.id.lowercase(),
            exam.academicYear,
            exam.academicTerm.toString(),
            exam.assessmentPeriod,
            exam.questionCount.toString(),
            modelIndex.toString()
        ).joinToString("|")
        return hashBits(value, count = examBitCount)
    }

    // First `count` bits of the SHA-256 digest, most significant bit of each byte first.
    private fun hashBits(value: String, count: Int): List<Boolean> {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte expands high bit first, so the byte 0xA0 gives true, false, true, false, then
        // four falses. Masking with 1 shl bit keeps this right for negative bytes.
        return digest.flatMap { byte ->
            (7 downTo 0).map { bit -> (byte.toInt() and (1 shl bit)) != 0 }
        }.take(count)
    }
}
