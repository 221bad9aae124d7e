package net.ralmevan.atomgrader

import androidx.compose.runtime.Composable
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * The exam editor's Compose content: draws the editing screen inside AtomTheme and AtomBackdrop.
 *
 * @property existing The existing exam's JSON.
 * @property activity The activity that holds the screen.
 */
class ExamEditorRenderContent(
    private val existing: ObjectNode?,
    private val activity: ExamEditorActivity,
    private val periodCodes: List<String>,
    private val stages: List<String>,
    private val backupCodes: List<String>,
    private val editing: Boolean,
    private val account: String
) {
    /**
     * Callable only from composition; AtomTheme is outermost, so the backdrop and the editor
     * content both compose inside it.
     */
    @Composable
    fun Content() = AtomTheme {
        AtomBackdrop {
            // Every constructor value is forwarded unchanged; this class keeps no state of its
            // own.
            ExamEditorForm(
                existing = existing,
                activity = activity,
                periodCodes = periodCodes,
                stages = stages,
                backupCodes = backupCodes,
                editing = editing,
                account = account
            )()
        }
    }
}
