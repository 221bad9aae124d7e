package net.ralmevan.atomgrader

import androidx.compose.runtime.Composable
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import net.ralmevan.atomgrader.client.LocalData

// Hosts the paper review once the record has loaded
@Composable
internal fun ReviewActivity.ReviewContent(record: ObjectNode, loaded: Pair<LocalData, JsonNode?>) {
    AtomTheme {
        AtomBackdrop {
            // leaving the review finishes the activity
            PaperReview(record, loaded.first, ::finish)
        }
    }
}
