/*
 * Adapts activity.signIn() to a no-argument callback for click handlers.
 */
package net.ralmevan.atomgrader

internal class SignInAction(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.signIn()
}
