/*
 * Shows a lock screen in place of the wrapped content while locked is true, and shows the content
 * unchanged otherwise. The lock screen has a drawn padlock, a title, a description, a refresh
 * button and an account button. The account button opens a dialog whose two rows call onSignOut or
 * onDelete. Whether that dialog is open is the only local state, and it is saved with
 * rememberSaveable.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PledgeGate(
    locked: Boolean,
    busy: Boolean,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The early return means none of the lock screen is composed when unlocked. Because
    // accountOpen is remembered only after this point, it is dropped while unlocked, so a later
    // lock starts with the dialog closed.
    if (!locked) {
        content()
        return
    }
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var accountOpen by rememberSaveable { mutableStateOf(false) }
    // verticalScroll lets the column scroll on short screens. The CenterVertically arrangement
    // centres the items when they fit.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Padlock icon: shackle arc above a rounded body.
        Canvas(Modifier.size(46.dp)) {
            // All geometry scales from the canvas width. The half-arc spans y 0.08w to 0.38w at
            // its ends, and its 0.09w stroke reaches about 0.425w, just overlapping the body top
            // at 0.42w. The two shapes therefore join without a gap.
            val w = size.width
            drawArc(
                color = AtomTint,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(w * 0.27f, w * 0.08f),
                size = Size(w * 0.46f, w * 0.60f),
                style = Stroke(width = w * 0.09f),
            )
            drawRoundRect(
                color = AtomTint,
                topLeft = Offset(w * 0.14f, w * 0.42f),
                size = Size(w * 0.72f, w * 0.51f),
                cornerRadius = CornerRadius(w * 0.11f),
            )
        }
        Text(
            text = stringResource(R.string.pledge_lock_title),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.pledge_lock_description),
            color = AtomMuted,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        // While busy the button is disabled, so onRefresh is not called again until busy clears.
        // Putting widthIn before fillMaxWidth caps the full width at 260dp, and heightIn keeps at
        // least a 48dp touch height.
        Button(
            onClick = onRefresh,
            enabled = !busy,
            modifier = Modifier
                .widthIn(max = 260.dp)
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.pledge_lock_refresh)) }
        // This button only opens the account dialog and stays enabled even while busy.
        OutlinedButton(
            onClick = { accountOpen = true },
            modifier = Modifier
                .widthIn(max = 260.dp)
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.account_menu)) }
    }
    if (accountOpen) {
        // Dismissing the dialog or pressing Cancel only closes it and calls no callback.
        AlertDialog(
            onDismissRequest = { accountOpen = false },
            confirmButton = {
                TextButton(onClick = { accountOpen = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.account_menu)) },
            text = {
                Column {
                    AtomRow(
                        stringResource(R.string.ui_6a7bd140444c),
                    ) {
                        // The dialog is closed before the callback runs, so it does not stay open
                        // whatever onSignOut then does.
                        accountOpen = false
                        onSignOut()
                    }
                    AtomDivider()
                    AtomRow(
                        stringResource(R.string.delete_account_menu),
                    ) {
                        // As with the row above, the dialog is closed before onDelete is called.
                        accountOpen = false
                        onDelete()
                    }
                }
            },
        )
    }
}
