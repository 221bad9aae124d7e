/*
 * Adapts activity.requestDeleteAccount() to a () -> Unit callback used by the red account row.
 */
package net.ralmevan.atomgrader

internal class RequestDeleteAccountAction(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.requestDeleteAccount()
}
