package net.ralmevan.atomgrader

/**
 * Each call runs signOut on the activity captured at construction.
 */
internal class Render11_4_16_1SignOut(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.signOut()
}
