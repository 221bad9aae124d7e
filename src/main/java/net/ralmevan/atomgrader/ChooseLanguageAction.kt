/*
 * Adapts activity.chooseLanguage() to a () -> Unit click callback used by the account rows.
 */
package net.ralmevan.atomgrader

internal class ChooseLanguageAction(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.chooseLanguage()
}
