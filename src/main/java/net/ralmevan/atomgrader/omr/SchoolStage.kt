package net.ralmevan.atomgrader.omr

/**
 * 학교급.
 */
enum class SchoolStage {
    /**
     * Lowercase constant names are what name and valueOf use, so renaming them changes those
     * strings.
     */
    primary,
    middle,
    secondary;

    /** 초등은 6, 그 밖에는 3. */
    val gradeCount: Int
        get() = if (this == primary) 6 else 3
}
