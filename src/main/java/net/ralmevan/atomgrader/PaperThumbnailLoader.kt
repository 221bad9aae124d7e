/*
 * Suspending loader that passes the node's studentInfoFile text and 320 to
 * activity.local.loadPaperImage; it returns null when local is null.
 */
package net.ralmevan.atomgrader

import android.graphics.Bitmap

import com.fasterxml.jackson.databind.JsonNode

internal class PaperThumbnailLoader(private val activity: MainActivity) : suspend (JsonNode) -> Bitmap? {
    override suspend fun invoke(node: JsonNode): Bitmap? = activity.local?.loadPaperImage(node.path("studentInfoFile").asText(""), 320)
}
