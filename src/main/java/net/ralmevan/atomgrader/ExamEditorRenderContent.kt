package net.ralmevan.atomgrader

import androidx.compose.runtime.Composable
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * 考试编辑页 Compose 内容：在 AtomTheme 与 AtomBackdrop 中渲染编辑界面。
 *
 * @property existing 既有考试 JSON。
 * @property activity 持有页面的 Activity。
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
