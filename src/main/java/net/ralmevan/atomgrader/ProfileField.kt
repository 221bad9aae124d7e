package net.ralmevan.atomgrader

/**
 * Immutable descriptor for one profile field: its [key] and its [label].
 */
data class ProfileField(val key: String, val label: Int)
