package net.ralmevan.atomgrader

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads the exam on the IO dispatcher, mirrors it into the local store and closes the editor.
 * On failure, saving is re-enabled and an error toast is shown.
 */
internal suspend fun commitExam(
    activity: ExamEditorActivity,
    context: Context,
    node: ObjectNode,
    id: String,
    now: Long,
    saving: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            // The serialized JSON bytes are Base64-encoded before upload.
            val encoded = Base64.getEncoder()
                .encodeToString(activity.mapper.writeValueAsBytes(node))
            // Only the exact sharingMode "departmentDiagnostic" flags a diagnostic. A missing
            // teacher list becomes empty.
            SessionHolder.api.saveExam(
                id = id.lowercase(),
                payload = encoded,
                modifiedAt = now,
                shared = node["sharingMode"]?.asText() == "departmentDiagnostic",
                memberIds = node["authorizedTeacherIDs"]?.map { it.asText() } ?: emptyList(),
            )
            // Reached only if saveExam didn't throw, so a failed upload leaves the local store
            // unchanged.
            activity.store.upsertExam(node)
        }
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    } catch (error: Exception) {
        // Re-enables saving so the user can retry.
        saving.value = false
        Toast.makeText(
            context,
            R.string.ui_7124fe36904c,
            Toast.LENGTH_LONG,
        ).show()
    }
}
