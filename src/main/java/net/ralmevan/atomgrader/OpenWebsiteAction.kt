/*
 * Adapts activity.openWebsite() to a () -> Unit callback that an account row uses.
 */
package net.ralmevan.atomgrader

internal class OpenWebsiteAction(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.openWebsite()
}
