package net.ralmevan.atomgrader

/**
 * Each call runs signOut on the activity captured at construction.
 */
internal class RenderSignOut(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.signOut()
}
