/*
 * Renders a row of four labelled tiles that set how many exam models are active, followed by a
 * note listing the active models' labels. The tiles and the note both read the shared models
 * state, so a tap recomposes both with the new count.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Model count selector: four tiles, tapping one selects that many models;
 *  a note below lists the labels of the active models. */
@Composable
internal fun ColumnScope.FormLabelsSection(
    activity: ExamEditorActivity,
    formLabels: String,
    models: MutableIntState
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each tile stands for a count from 1 to 4, and tapping tile k sets the count to k, so
        // these tiles never set it to zero.
        for (model in 1..4) {
            // Tiles up to and including the current count are highlighted. For example, with a
            // count of 3, tiles 1 to 3 are on and tile 4 is off.
            val on = model <= models.intValue
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (on) AtomTint else Color(0xFF2C2C2E))
                    .clickable { models.intValue = model },
                contentAlignment = Alignment.Center
            ) {
                // The label is read by index, so formLabels must hold at least four characters or
                // this indexing throws.
                Text(
                    formLabels[model - 1].toString(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (on) Color.Black else Color.White
                )
            }
        }
    }
    // Lists the first count labels joined by the separator. For example, labels ABCD with a count
    // of 2 give A، B.
    activity.EditorNote(
        stringResource(
            R.string.exam_form_models_on,
            formLabels.take(models.intValue).toList().joinToString("، ")
        )
    )
}
