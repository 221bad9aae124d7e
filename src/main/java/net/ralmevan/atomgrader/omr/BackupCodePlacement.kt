/*
 * Where a backup code is placed, with none as one option.
 */
package net.ralmevan.atomgrader.omr

enum class BackupCodePlacement {
    none,
    oppositeVertical,
    bottomHorizontal,
}
