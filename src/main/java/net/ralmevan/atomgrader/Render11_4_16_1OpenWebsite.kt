package net.ralmevan.atomgrader

/**
 * Each call runs openWebsite on the activity captured at construction.
 */
internal class Render11_4_16_1OpenWebsite(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.openWebsite()
}
