/*
 * Forwards a selected GradeFolder to activity.openFolder through a one-argument callback.
 */
package net.ralmevan.atomgrader

internal class OpenFolderAction(private val activity: MainActivity) : ((GradeFolder) -> Unit) {
    override fun invoke(folder: GradeFolder) = activity.openFolder(folder)
}
