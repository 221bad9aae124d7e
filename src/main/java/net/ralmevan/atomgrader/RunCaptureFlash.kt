package net.ralmevan.atomgrader

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Flash animation helper: once something has been saved, snaps the flash to full and fades it out.
private suspend fun runCaptureFlash(activity: CameraActivity, flash: Animatable<Float, AnimationVector1D>) {
    if (activity.savedCount.intValue <= 0) return
    // Snapping to 1 first restarts from full brightness even mid-fade. The fade then runs 1100 ms.
    flash.snapTo(1f)
    flash.animateTo(0f, tween(1100))
}
