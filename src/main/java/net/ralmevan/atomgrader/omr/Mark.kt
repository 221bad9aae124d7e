/*
 * Models the reading of one bubble group as blank, uncertain, multiple or one selected index, each
 * with a string state code.
 */
package net.ralmevan.atomgrader.omr

sealed interface Mark {
    data object Blank : Mark
    data object Uncertain : Mark
    data object Multiple : Mark
    data class Selected(val index: Int) : Mark

    /**
     * Null for every state except Selected.
     */
    val selectedIndex: Int? get() = (this as? Selected)?.index

    val stateCode: String
        get() = when (this) {
            Blank -> "blank"
            Uncertain -> "uncertain"
            Multiple -> "multiple"
            is Selected -> "s$index"
        }
}
