/*
 * Adapts activity.changeEmailPassword() to a () -> Unit callback used by an account row.
 */
package net.ralmevan.atomgrader

internal class ChangeEmailPasswordAction(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.changeEmailPassword()
}
