/*
 * Builds the account menu as clickable rows with a divider between each pair. Each row passes its
 * click to an action object that calls one MainActivity method, except the profile row, which sets
 * activity.area itself.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

/**
 * AccountContent creates a new instance on each composition, and every row gets newly built action
 * objects.
 */
internal class AccountRows(private val activity: MainActivity) {
    @Composable operator fun invoke(scope: ColumnScope) {
        with(scope) {
            AtomRow(stringResource(R.string.atom_app_language), onClick = ChooseLanguageAction(activity))
            AtomDivider()
            // This lambda only assigns activity.area; unlike the other rows, it has no action
            // class.
            AtomRow(stringResource(R.string.atom_profile), symbol = AtomSymbol.Account, onClick = { activity.area = MainActivity.Area.Profile })
            AtomDivider()
            AtomRow(stringResource(R.string.email_change_password), onClick = ChangeEmailPasswordAction(activity))
            AtomDivider()
            AtomRow(stringResource(R.string.ui_09d0f876f96a), tint = AtomTint, onClick = OpenWebsiteAction(activity))
            AtomDivider()
            AtomRow(stringResource(R.string.ui_6a7bd140444c), tint = AtomTint, onClick = SignOutAction(activity))
            AtomDivider()
            // A fixed red tint sets deletion apart from the AtomTint rows.
            AtomRow(stringResource(R.string.delete_account_menu), tint = Color(0xFFFF7777), onClick = RequestDeleteAccountAction(activity))
        }
    }
}
