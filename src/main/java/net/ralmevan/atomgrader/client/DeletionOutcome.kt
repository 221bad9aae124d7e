package net.ralmevan.atomgrader.client

/**
 * LocalCleanupFailed still means the account was deleted; Refused is the only outcome where it was
 * not.
 */
sealed class DeletionOutcome {
    object Deleted : DeletionOutcome()

    /** The account was deleted, but clearing the local data on this device failed. */
    object LocalCleanupFailed : DeletionOutcome()

    data class Refused(val code: String) : DeletionOutcome()
}
