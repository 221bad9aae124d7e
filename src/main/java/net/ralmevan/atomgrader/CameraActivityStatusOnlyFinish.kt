package net.ralmevan.atomgrader

private class CameraActivityStatusOnlyFinish(private val activity: CameraActivity) : () -> Unit {
    /**
     * Invoking only finishes the activity; no other state is touched.
     */
    override fun invoke() {
        activity.finish()
    }
}
