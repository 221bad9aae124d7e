/*
 * Enum pairing each stage's stored code string with the string resource for its display label.
 */
package net.ralmevan.atomgrader

enum class AtomStage(val code: String, val label: Int) {
    Primary("primary", R.string.ui_89b25dca90b5),
    Middle("middle", R.string.ui_738e779fed76),
    Secondary("secondary", R.string.ui_8977c09b1e42),
    Other("", R.string.ui_9ee4a839d00f),
}
