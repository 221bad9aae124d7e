/*
 * Renders one row of a corrected-papers list from the JSON node picked by index. The caller
 * supplies the list, a suspending thumbnail loader and a click callback. The row loads its
 * thumbnail asynchronously, formats the creation time for the device locale, reads an optional
 * model index from the grade object and shows an optional score. Corner rounding and the divider
 * depend on the row's position, so consecutive rows stack into one rounded card.
 */
package net.ralmevan.atomgrader

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.databind.JsonNode
import java.text.DateFormat
import java.util.Date

/**
 * Item content for the papers list. Renders a single corrected-paper row
 * (thumbnail/document icon, student name, date and model form, optional score,
 * and the open-paper chevron).
 */
@Composable
fun PapersItemContent(
    items: List<JsonNode>,
    loadThumbnail: suspend (JsonNode) -> Bitmap?,
    records: List<JsonNode>,
    onPaper: (JsonNode) -> Unit,
    index: Int,
) {
    // The index must lie within items; an out-of-range index throws.
    val paper = items[index]
    // A missing or blank studentName falls back to a localized placeholder.
    val studentName = paper.path("studentName").asText("")
        .ifBlank { stringResource(R.string.ui_84f0d9656aae) }
    // Starts as null and reruns the loader whenever paper changes, so the document icon shows
    // until a bitmap arrives, and stays if the loader returns null.
    val thumbnail by produceState<Bitmap?>(null, paper) {
        value = loadThumbnail(paper)
    }
    // A missing createdAt reads as 0.0, which the check below turns into an empty date line.
    val timestamp = paper.path("createdAt").asDouble()
    // The first configured locale drives both the date format and the choice of form letters.
    val locale = LocalConfiguration.current.locales.get(0)
    // createdAt is counted in seconds from 2001-01-01 UTC
    val recordDate = if (timestamp > 0.0) {
        // Adding 978307200 seconds moves the value onto the Unix epoch before scaling to
        // milliseconds; for example, 86400.0 becomes 978393600000 ms, one day after the reference
        // date.
        DateFormat.getDateInstance(
            DateFormat.MEDIUM,
            locale
        ).format(Date(((timestamp + 978307200) * 1000).toLong()))
    } else {
        ""
    }
    // Only the first and last rows round their outer corners
    val topCorner = if (index == 0) 27.dp else 0.dp
    val topCornerRight = if (index == 0) 27.dp else 0.dp
    val bottomCornerRight = if (index == records.lastIndex) 27.dp else 0.dp
    val bottomCornerLeft = if (index == records.lastIndex) 27.dp else 0.dp
    // Corners go in top-start, top-end, bottom-end, bottom-start order; a one-row list, where
    // index 0 is also lastIndex, gets all four rounded.
    val recordModifier = Modifier
        .fillMaxWidth()
        .clip(
            RoundedCornerShape(
                topCorner,
                topCornerRight,
                bottomCornerRight,
                bottomCornerLeft
            )
        )
        .background(Color(0xFF1C1C1E))
    Column(recordModifier) {
        if (index > 0) {
            // The divider sits above every row except the first, so separators fall only between
            // rows.
            AtomDivider()
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onPaper(paper) }
                .heightIn(min = 70.dp)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The delegated state cannot be smart-cast, hence the checkNotNull unwrap below.
            if (thumbnail != null) {
                Image(
                    checkNotNull(thumbnail).asImageBitmap(),
                    null,
                    Modifier
                        .width(82.dp)
                        .height(40.dp)
                        .clip(RoundedCornerShape(5.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                AtomMark(AtomSymbol.Document, AtomTint)
            }
            Column(Modifier.weight(1f)) {
                Text(studentName, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                if (recordDate.isNotEmpty()) {
                    Text(recordDate, color = AtomMuted, fontSize = 14.sp)
                }
                // path never returns null, but get returns null when modelIndex is absent, which
                // skips the form line.
                val modelIndex = paper.path("grade").get("modelIndex")?.asInt()
                if (modelIndex != null) {
                    // coerceIn keeps the lookup inside the four-character string: 5 selects the
                    // last letter and -1 the first.
                    val letters = if (locale.language == "ar") "\u0623\u0628\u062c\u062f" else "ABCD"
                    Text(
                        stringResource(R.string.atom_form, letters[modelIndex.coerceIn(0, 3)].toString()),
                        color = AtomMuted,
                        fontSize = 14.sp
                    )
                }
            }
            score(paper)?.let {
                // Forcing left-to-right direction keeps the score's characters in order under
                // right-to-left locales.
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium.copy(textDirection = TextDirection.Ltr)
                )
            }
            // The trailing chevron shares the row's clickable area, so tapping anywhere opens the
            // paper.
            AtomMark(AtomSymbol.Forward, AtomMuted, Modifier.size(16.dp))
        }
    }
}
