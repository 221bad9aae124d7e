package net.ralmevan.atomgrader

// Finishes the camera activity.
internal class FinishCamera(private val activity: CameraActivity) : () -> Unit {
    /**
     * As a () -> Unit, it can be passed directly as a callback.
     */
    override fun invoke() {
        activity.finish()
    }
}
