package net.ralmevan.atomgrader

/**
 * Each call runs changeEmailPassword on the activity captured at construction.
 */
internal class Render11_4_16_1ChangeEmailPassword(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.changeEmailPassword()
}
