/*
 * Adapts activity.back() to a plain () -> Unit callback for click handlers.
 */
package net.ralmevan.atomgrader

internal class BackAction(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.back()
}
