package net.ralmevan.atomgrader

/**
 * Each call runs requestDeleteAccount on the activity captured at construction.
 */
internal class Render11_4_16_1RequestDeleteAccount(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.requestDeleteAccount()
}
