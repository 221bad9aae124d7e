package net.ralmevan.atomgrader

/**
 * Each call runs chooseLanguage on the activity captured at construction.
 */
internal class Render11_4_16_1ChooseLanguage(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() = activity.chooseLanguage()
}
