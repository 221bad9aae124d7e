/*
 * Fills a Compose produced state with the name image loaded from the record's studentInfoFile
 * path.
 */
package net.ralmevan.atomgrader

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.fasterxml.jackson.databind.node.ObjectNode
import net.ralmevan.atomgrader.client.LocalData

internal suspend fun ProduceStateScope<Bitmap?>.loadNameImage(store: LocalData, record: ObjectNode) {
    // If studentInfoFile is missing, path and asText fall back to the default text instead of
    // throwing.
    value = loadPaperImage(store, record.path("studentInfoFile").asText(""), 700)
}
