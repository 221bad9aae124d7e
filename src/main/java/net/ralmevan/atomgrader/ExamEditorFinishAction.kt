/*
 * Wraps an editor activity as a no-argument function that finishes it.
 */
package net.ralmevan.atomgrader

class ExamEditorFinishAction(private val activity: ExamEditorActivity) : () -> Unit {
    override fun invoke() = activity.finish()
}
