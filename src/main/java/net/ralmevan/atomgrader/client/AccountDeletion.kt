package net.ralmevan.atomgrader.client

// Orchestrates account deletion.
//
// The remote erasure is attempted FIRST, and local state is cleared only
// after the server confirms.
//
// A failure in `cleanup` is surfaced, not swallowed: a half-cleaned device
// must not silently pass as deleted.
//
// `DeletionProof` carries the re-authentication binding for the request.

fun deleteAccountAndLocalData(api: AtomApi, proof: DeletionProof, cleanup: () -> Unit): DeletionOutcome {
    try {
        api.deleteAccount(proof)
    } catch (e: ApiException) {
        return DeletionOutcome.Refused(e.code)
    } catch (e: Exception) {
        // Any other failure of the request is reported as a refusal rather than thrown.
        return DeletionOutcome.Refused("request_failed")
    }
    return try {
        cleanup()
        DeletionOutcome.Deleted
    } catch (e: Exception) {
        // The remote deletion already succeeded; report the partial state.
        DeletionOutcome.LocalCleanupFailed
    }
}
