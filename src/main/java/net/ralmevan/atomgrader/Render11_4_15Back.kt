package net.ralmevan.atomgrader

/**
 * Each call runs back on the activity captured at construction.
 */
internal class Render11_4_15Back(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.back()
}
