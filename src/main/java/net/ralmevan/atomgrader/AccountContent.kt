/*
 * Draws the account screen body inside the caller's column: a load-failure notice when needed,
 * then one titled section that holds the account rows.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class AccountContent(private val activity: MainActivity) {
    @Composable operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // Depends only on activity.dataError; the section below still renders when the load
            // fails.
            if (activity.dataError) Text(stringResource(R.string.atom_load_failed), color = AtomMuted)
            AtomSection(stringResource(R.string.atom_account)) { AccountRows(activity)(this) }
        }
    }
}
