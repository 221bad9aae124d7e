/*
 * Lists the kinds of frame rejection, from waiting for removal to blur.
 */
package net.ralmevan.atomgrader.omr

enum class FrameRejection {
    WaitingForRemoval,
    Form,
    SheetIdentity,
    Grade,
    Blurry,
}
