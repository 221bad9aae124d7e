/*
 * Loads a record's thumbnail and publishes the result, which may be null, as the produced state
 * value.
 */
package net.ralmevan.atomgrader

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.fasterxml.jackson.databind.JsonNode

private suspend fun ProduceStateScope<Bitmap?>.paperThumbnail(
    loadThumbnail: suspend (JsonNode) -> Bitmap?,
    record: JsonNode,
) {
    value = loadThumbnail(record)
}
