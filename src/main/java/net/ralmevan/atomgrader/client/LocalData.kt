/*
 * Keeps one account's exams, scan records, ownership caches, trial counter and entitlement as JSON
 * array files in a per-account directory, with scanned images stored beside them as .jpg files.
 * Each change reads a whole file into a mutable list, edits it in memory and writes it back
 * through a temp-file move. Most public methods hold a lock shared by every instance that resolves
 * to the same directory, so these read-modify-write cycles within the process run one at a time.
 * Exams and records are returned as deep copies, so callers cannot alter the lists that get
 * written back.
 */
package net.ralmevan.atomgrader.client

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.Collator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class LocalData(root: File, private val accountId: String) {
    // One lock per account directory, shared by all instances in the process
    companion object { private val locks = ConcurrentHashMap<String, Any>() }
    private val mapper = jacksonObjectMapper()
    // Account data lives in a directory named after the SHA-256 hex digest of the account id
    private val directory = File(root, MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 255) })
    /**
     * Keying by canonical path gives instances built with differently spelled roots for the same
     * account one shared monitor; it only orders threads within this process.
     */
    private val lock = locks.computeIfAbsent(directory.canonicalPath) { Any() }
    init {
        require(accountId.isNotBlank())
        // The directory is created eagerly, so construction fails if it cannot exist.
        if (!directory.isDirectory && !directory.mkdirs()) error("Cannot create account directory")
    }
    /**
     * A missing file reads as an empty list, and a root that is not a JSON array throws
     * IllegalArgumentException.
     */
    private fun read(name: String): MutableList<JsonNode> {
        val file = File(directory, name)
        if (!file.exists()) return mutableListOf()
        val root = mapper.readTree(file)
        require(root.isArray) { "Invalid local data" }
        return root.toMutableList()
    }
    // Writes to a synced temp file first, then moves it over the target
    private fun write(name: String, items: List<JsonNode>) {
        // The temp file sits in the target directory so the move stays on one file system, and the
        // sync puts the bytes on disk before the rename makes them visible; the finally block
        // deletes the temp only when the move did not happen.
        val file = File(directory, name); val temp = File.createTempFile(".atom-", ".tmp", directory)
        try {
            temp.outputStream().use { out -> out.write(mapper.writeValueAsBytes(items)); out.fd.sync() }
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally { if (temp.exists()) temp.delete() }
    }
    /**
     * The key must hold non-blank text, so {"id": 7} or {"id": " "} throws "Missing id".
     */
    private fun id(item: JsonNode, key: String = "id") =
        item.get(key)?.takeIf { it.isTextual }?.asText()?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Missing $key")
    private fun filename(name: String): File {
        // Only letters, digits, underscores and hyphens may come before .jpg, so a name like
        // "../x.jpg" is rejected and images stay inside the account directory.
        require(Regex("[A-Za-z0-9_-]+\\.jpg").matches(name)) { "Invalid image filename" }
        return File(directory, name)
    }
    fun exams(): List<JsonNode> = synchronized(lock) { read("exams.json").map(JsonNode::deepCopy) }
    fun records(): List<JsonNode> = synchronized(lock) {
        val collator = Collator.getInstance(Locale.forLanguageTag("ar"))
        val stageRank = mapOf("primary" to 0, "middle" to 1, "secondary" to 2)
        // Unknown stages and missing or null numbers map to Int.MAX_VALUE and sort last, so a
        // primary grade-3 record comes before a middle grade-1 one.
        fun stage(item: JsonNode) = stageRank[item["schoolStage"]?.asText()] ?: Int.MAX_VALUE
        fun number(item: JsonNode, key: String) = item[key]?.takeIf { !it.isNull }?.asInt() ?: Int.MAX_VALUE
        fun text(item: JsonNode, key: String) = item[key]?.takeIf { !it.isNull }?.asText()
        // Orders by stage, grade, classroom, student number, name, then creation time
        fun compare(left: JsonNode, right: JsonNode): Int {
            compareValues(stage(left), stage(right)).takeIf { it != 0 }?.let { return it }
            listOf("gradeLevel", "classroom", "studentNumber").forEach { key ->
                compareValues(number(left, key), number(right, key)).takeIf { it != 0 }?.let { return it }
            }
            // Names are compared only when both records have one; otherwise the tie goes to
            // createdAt, where a missing value counts as 0.0 and sorts first.
            text(left, "studentName")?.let { leftName -> text(right, "studentName")?.let { rightName ->
                collator.compare(leftName, rightName).takeIf { it != 0 }?.let { return it }
            } }
            return compareValues(left["createdAt"]?.asDouble() ?: 0.0, right["createdAt"]?.asDouble() ?: 0.0)
        }
        read("records.json").sortedWith(::compare).map(JsonNode::deepCopy)
    }
    fun upsertExam(exam: JsonNode) = synchronized(lock) {
        // Ids match case-insensitively, so "E1" replaces "e1", and the replacement is appended at
        // the end of the list.
        val item = id(exam); val items = read("exams.json"); items.removeAll { id(it).equals(item, true) }; items.add(exam.deepCopy()); write("exams.json", items)
    }
    fun upsertSyncedExam(exam: JsonNode, ownerId: String?) = synchronized(lock) {
        val item = id(exam)
        // A null or blank owner leaves any earlier owner mapping for this exam untouched.
        if (!ownerId.isNullOrBlank()) {
            val owners = read("exam-owners.json")
            owners.removeAll { id(it).equals(item, true) }
            owners.add(mapper.createObjectNode().put("id", item).put("ownerId", ownerId))
            write("exam-owners.json", owners)
        }
        upsertExam(exam)
    }
    fun cacheLegacyOwnerIds(ids: Set<String>) = synchronized(lock) {
        val current = read("legacy-owners.json").map { it.asText() }.toSet()
        // Blank ids are dropped, and the file is rewritten only when the set actually grows.
        val merged = current + ids.filter { it.isNotBlank() }
        if (merged != current) {
            write("legacy-owners.json", merged.map { mapper.nodeFactory.textNode(it) })
        }
    }
    fun ownsExam(exam: JsonNode) = synchronized(lock) {
        val item = id(exam)
        val legacyOwner = exam.path("ownerTeacherID").asText("").takeIf(String::isNotBlank)
        val cloudOwner = read("exam-owners.json")
            .firstOrNull { id(it).equals(item, true) }
            ?.path("ownerId")
            ?.asText("")
        // A cloud owner equal to this account wins first; a legacy owner on the exam then decides,
        // including ids cached as legacy; with neither, a missing cloud owner means owned. For
        // example, cloud owner "B" with no legacy owner gives false for account "A".
        when {
            cloudOwner == accountId -> true
            legacyOwner != null -> legacyOwner == accountId ||
                read("legacy-owners.json").any { it.isTextual && it.asText() == legacyOwner }
            cloudOwner == null || cloudOwner.isBlank() -> true
            else -> false
        }
    }
    /**
     * Taking the larger of the stored counter and the record count means removing either file
     * alone does not lower the count.
     */
    fun trialCount() = synchronized(lock) { maxOf(read("trial.json").firstOrNull()?.get("count")?.asInt() ?: 0, read("records.json").size) }
    fun cacheEntitlement(value: Entitlement) = synchronized(lock) { write("entitlement.json", listOf(mapper.valueToTree(value))) }
    fun cachedEntitlement() = synchronized(lock) { read("entitlement.json").firstOrNull()?.let { mapper.treeToValue(it, Entitlement::class.java) } }
    /**
     * A locked entitlement always blocks. Otherwise scanning is allowed below 25 trial scans, with
     * no entitlement, with a lifetime one, or with an active one whose paidUntil is missing or
     * later than now. At 30 scans, active with paidUntil = now - 1, the result is false.
     */
    fun canScan(value: Entitlement?, now: Long = System.currentTimeMillis()) =
        value?.locked != true && (trialCount() < 25 || value == null || value.lifetime ||
            (value.active && value.paidUntil?.let { it > now } != false))
    fun canScanCached(now: Long = System.currentTimeMillis()) = canScan(cachedEntitlement(), now)
    fun saveRecord(record: JsonNode, images: Map<String, ByteArray>) = synchronized(lock) {
        // The exam id is only checked for presence, and record ids match exactly, unlike exam ids.
        val id = id(record); id(record, "examID"); val items = read("records.json")
        require(items.none { id(it) == id }) { "Record already exists" }
        val count = trialCount()
        val files = images.map { filename(it.key) to it.value }
        require(files.none { it.first.exists() }) { "Image already exists" }
        val written = mutableListOf<File>()
        try {
            // Each file joins the list before it is written, so a partly written image is also
            // deleted when any image or the records write fails.
            for ((file, bytes) in files) { written += file; file.outputStream().use { it.write(bytes); it.fd.sync() } }
            items.add(record.deepCopy()); write("records.json", items)
        }
        catch (error: Exception) { written.forEach(File::delete); throw error }
        // The counter uses the count taken before saving; a failure here is ignored because the
        // saved record already raises trialCount through the record count.
        runCatching { write("trial.json", listOf(mapper.valueToTree(mapOf("count" to count + 1)))) }
    }
    fun updateRecord(record: JsonNode) = synchronized(lock) {
        val id = id(record); val items = read("records.json"); val index = items.indexOfFirst { id(it) == id }
        require(index >= 0) { "Record not found" }
        val old = items[index]
        // These fields are compared as JSON nodes, so a field absent from both versions passes.
        listOf("examID", "createdAt", "originalFile", "reviewFile", "studentInfoFile").forEach {
            require(old[it] == record[it]) { "Cannot change $it" }
        }
        items[index] = record.deepCopy(); write("records.json", items)
    }
    fun deleteAccountData() = synchronized(lock) {
        if (directory.exists() && !directory.deleteRecursively()) error("Could not delete local account data")
    }

    fun image(name: String) = synchronized(lock) { filename(name).readBytes() }
    // An exam that still has records is kept
    fun removeCloudExam(examId: String) = synchronized(lock) {
        // While any record references the exam id, ignoring case, nothing is removed and the
        // result is false; otherwise the result says whether an exam was removed.
        if (read("records.json").any { it.get("examID")?.asText()?.equals(examId, true) == true }) false
        else {
            val exams = read("exams.json")
            exams.removeAll { id(it).equals(examId, true) }
                .also { if (it) write("exams.json", exams) }
        }
    }
}
