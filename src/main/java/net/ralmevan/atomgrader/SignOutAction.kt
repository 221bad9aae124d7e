/*
 * Adapts activity.signOut() to a () -> Unit callback used by an account row.
 */
package net.ralmevan.atomgrader

internal class SignOutAction(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.signOut()
}
