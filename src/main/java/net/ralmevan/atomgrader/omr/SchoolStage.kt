package net.ralmevan.atomgrader.omr

/**
 * The school stage.
 */
enum class SchoolStage {
    /**
     * Lowercase constant names are what name and valueOf use, so renaming them changes those
     * strings.
     */
    primary,
    middle,
    secondary;

    /** 6 for primary, 3 otherwise. */
    val gradeCount: Int
        get() = if (this == primary) 6 else 3
}
