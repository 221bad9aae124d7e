package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode

import net.ralmevan.atomgrader.client.LocalData

// Opens LocalData for the account and returns Triple(local, canScan, liveExam),
// where liveExam is the stored exam whose "id" matches examId ignoring case, or null.
internal suspend fun loadExamData(
    activity: CameraActivity,
    account: String,
    examId: String,
): Triple<LocalData, Boolean, JsonNode?> {
    val local = LocalData(activity.filesDir.resolve("ATOMOMR"), account)
    val canScan = local.canScanCached()
    // A missing "id" yields null, which never equals examId, so such exams are skipped; with
    // duplicate ids, the first one wins.
    val liveExam = local.exams().firstOrNull { it["id"]?.asText().equals(examId, ignoreCase = true) }
    return Triple(local, canScan, liveExam)
}
