/*
 * Stores an edited review record on the IO dispatcher, then either closes the activity or turns
 * saving off and shows an error message.
 */
package net.ralmevan.atomgrader

import androidx.compose.runtime.MutableState
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.LocalData

internal suspend fun ReviewActivity.saveReviewRecord(
    store: LocalData,
    updated: ObjectNode,
    saving: MutableState<Boolean>,
    message: MutableState<Int?>,
) {
    // runCatching turns any exception from updateRecord into a failure, and the state writes below
    // run after withContext returns.
    val success = withContext(Dispatchers.IO) {
        runCatching { store.updateRecord(updated) }.isSuccess
    }
    if (success) {
        finish()
    } else {
        saving.value = false
        message.value = R.string.ui_431514441c62
    }
}
