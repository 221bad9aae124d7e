/*
 * Renders a lazy-list action item with an add symbol that calls onAdd when tapped.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun LazyItemScope.GradeAddItem(onAdd: () -> Unit) =
    AtomAction(stringResource(R.string.atom_add_exam), AtomSymbol.Add, onClick = onAdd)
