/*
 * Shows a fixed message in place of the camera preview. It keeps the camera screen's backdrop and
 * back handling but has no title, framing or status view.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The camera screen's message alone, under a toolbar whose back finishes the activity. */
@Composable
internal fun statusMessageContent(activity: CameraActivity, message: String) = AtomBackdrop(withImage = false) {
    Column(Modifier.fillMaxSize()) {
        // Keyed on the activity, so the same back callback survives recompositions with a new
        // message.
        AtomToolbar(onBack = remember(activity) { FinishCamera(activity) })
        Text(message, Modifier.padding(24.dp))
    }
}
