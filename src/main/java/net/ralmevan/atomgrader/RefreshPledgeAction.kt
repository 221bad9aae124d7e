/*
 * Adapts activity.refreshPledge() to a no-argument callback for click handlers.
 */
package net.ralmevan.atomgrader

internal class RefreshPledgeAction(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.refreshPledge()
}
