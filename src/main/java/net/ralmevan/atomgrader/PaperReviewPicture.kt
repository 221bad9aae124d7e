package net.ralmevan.atomgrader

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import com.fasterxml.jackson.databind.node.ObjectNode
import net.ralmevan.atomgrader.client.LocalData

// Loads the paper image: the review capture unless the original was asked for, falling back
// to the original file whenever the review capture can't be loaded
internal suspend fun ProduceStateScope<Bitmap?>.loadPaperPicture(record: ObjectNode, store: LocalData, original: MutableState<Boolean>) {
    // asText with a default gives an empty path rather than null when reviewFile is absent.
    val rel = if (original.value) ""
    else record.path("reviewFile").asText("")
    // the review capture, else the original file
    value = loadPaperImage(store, rel, 1800) ?: loadPaperImage(store, record.path("originalFile").asText(""), 1800)
}
