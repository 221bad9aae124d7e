/*
 * Renders one add-exam action with the Add symbol, and a click on it calls the onAdd callback
 * given to the constructor.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class HomeAddAction(
    private val onAdd: () -> Unit,
) {

    @Composable
    operator fun invoke(
        items: LazyItemScope,
    ) {
        AtomAction(
            title = stringResource(R.string.atom_add_exam),
            symbol = AtomSymbol.Add,
            onClick = onAdd,
        )
    }
}
