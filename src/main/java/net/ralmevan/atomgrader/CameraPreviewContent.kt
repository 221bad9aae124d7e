/*
 * Draws the camera screen for a CameraActivity: a toolbar, the activity's own preview view under a
 * framing outline, and its status view pinned beneath. The activity supplies all state: keyModel
 * picks the toolbar title, and savedCount drives a green check flash each time it changes. The
 * views are created by the activity and only hosted here, so their content is updated through the
 * activity, not through recomposition.
 */
package net.ralmevan.atomgrader

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Wraps the activity so its screen can be called like a composable function through invoke.
 */
internal class CameraPreviewContent(private val activity: CameraActivity) {
    @Composable
    operator fun invoke() {
        AtomBackdrop(withImage = false) {
            Column(Modifier.fillMaxSize()) {
                // A negative keyModel selects the first string resource; any zero or positive
                // value shows the scan-key title.
                AtomToolbar(
                    title = activity.getString(if (activity.keyModel < 0) R.string.ui_3daa82feb837 else R.string.atom_scan_key),
                    onBack = remember(activity) { FinishCamera(activity) },
                )
                // weight(1f) gives this box all the height left over after the toolbar and the
                // status view.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The factory runs only when this AndroidView first enters composition, so it
                    // keeps the preview instance it got then.
                    AndroidView(
                        factory = { activity.preview },
                        modifier = Modifier.fillMaxSize(),
                    )

                    // Outline drawn over the preview, inset 24 dp on every side.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp)
                            .border(2.dp, AtomTint.copy(alpha = 0.8f), RoundedCornerShape(10.dp))
                    )

                    // Green check flash shown each time a sheet is saved
                    val flashAlpha = remember { Animatable(0f) }
                    // Keyed on the saved count, so each change cancels any running fade and
                    // restarts it from full; with nothing saved yet, no flash plays.
                    LaunchedEffect(activity.savedCount.intValue) {
                        if (activity.savedCount.intValue <= 0) return@LaunchedEffect
                        // Jumps straight to full opacity, then fades to zero over 700 ms.
                        flashAlpha.snapTo(1f)
                        flashAlpha.animateTo(0f, animationSpec = tween(700))
                    }

                    // Once the fade reaches zero, the overlay leaves composition and no longer
                    // covers the preview.
                    if (flashAlpha.value > 0f) {
                        // The tint is at most 40 percent opaque, reached at the start of the
                        // flash, while the check itself starts fully opaque.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color(0xFF29CD55).copy(alpha = flashAlpha.value * 0.4f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "✓",
                                color = Color.White.copy(alpha = flashAlpha.value),
                                fontSize = 140.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // Sits under the weighted box at full width and takes the height it measures
                // itself.
                AndroidView(
                    factory = { activity.status },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
