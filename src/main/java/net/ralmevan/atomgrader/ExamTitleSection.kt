/*
 * Binds a single-line, full-width text field with 12 dp padding to the title state: the field
 * shows title.value, and every edit replaces title.value with the new text. A hint placeholder is
 * supplied from resources.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ExamTitleSection(title: MutableState<String>) {
    OutlinedTextField(title.value, { title.value = it }, placeholder = { Text(stringResource(R.string.exam_form_name_hint)) }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(12.dp))
}
