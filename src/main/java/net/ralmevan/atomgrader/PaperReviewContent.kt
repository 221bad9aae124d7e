package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The adjustment is an offset from detected, so the adjusted count is detected plus adjustment. It
 * is kept within 0..total only by disabling the buttons. With detected 8 and total 10, the offset
 * runs from -8 to 2.
 */
@Composable
internal fun ColumnScope.PaperReviewContent(
    adjustment: MutableIntState,
    detected: Int,
    total: Int,
    approved: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.ui_65e06fc79219), modifier = Modifier.weight(1f))
        TextButton(
            onClick = { adjustment.intValue -= 1 },
            // 调整后的数量不得低于 0
            enabled = adjustment.intValue > -detected) { Text("-") }
        // This shows the signed offset, not the adjusted count.
        Text(adjustment.intValue.toString())
        TextButton(
            onClick = { adjustment.intValue += 1 },
            // 调整后的数量不得超过总数
            enabled = adjustment.intValue < total - detected) { Text("+") }
    }

    AtomDivider()

    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.ui_ffcd2c296ee8), modifier = Modifier.weight(1f))
        Switch(checked = approved.value, onCheckedChange = { approved.value = it })
    }
}
