/*
 * Loads the account on an IO thread, then shows a progress bar, a load-failure message or an
 * editable teacher profile form. The form keeps one text value per entry in profileFields, seeded
 * from the account's "profile" object, plus index state for role and preferred language. Save
 * sends all of them in one saveProfile call and is enabled only while idle, with every field
 * non-blank and country two uppercase letters. On success onSaved receives the chosen language
 * key; on failure an error line appears and the form stays editable.
 */
package net.ralmevan.atomgrader

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.fasterxml.jackson.databind.JsonNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This order sets both the on-screen order of the text fields and the keys that must be non-blank
 * before saving; each key is read from and saved back under the same name.
 */
private val profileFields = listOf(
    ProfileField("displayName", R.string.atom_profile_name),
    ProfileField("subject", R.string.atom_profile_subject),
    ProfileField("schoolName", R.string.atom_profile_school),
    ProfileField("schoolStage", R.string.ui_da326b216053),
    ProfileField("country", R.string.atom_profile_country),
    ProfileField("region", R.string.atom_profile_region),
    ProfileField("city", R.string.atom_profile_city),
    ProfileField("schoolType", R.string.atom_profile_school_type),
)

@Composable
fun TeacherProfileScreen(onBack: () -> Unit, onSaved: (String) -> Unit) {
    var account by remember { mutableStateOf<JsonNode?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once per entry into composition; any exception becomes
    // null, which sets failed instead of leaving the progress bar showing.
    LaunchedEffect(Unit) {
        val result = withContext(Dispatchers.IO) { runCatching { SessionHolder.api.account() }.getOrNull() }
        account = result
        failed = result == null
    }
    AtomPage(stringResource(R.string.atom_profile), onBack) {
        // Copied to a local so the null check smart-casts, which a delegated state property does
        // not allow.
        val loadedAccount = account
        if (loadedAccount != null) {
            TeacherProfileForm(loadedAccount, onSaved)
        } else if (failed) {
            Text(stringResource(R.string.atom_profile_load_failed), color = AtomMuted)
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun TeacherProfileForm(account: JsonNode, onSaved: (String) -> Unit) {
    val profile = account.path("profile")
    val roleKeys = listOf("teacher", "seniorTeacher", "departmentHead", "subjectCoordinator")
    val roleLabels = listOf(
        R.string.atom_role_teacher,
        R.string.atom_role_senior,
        R.string.atom_role_head,
        R.string.atom_role_coordinator,
    ).map { stringResource(it) }
    val languageKeys = listOf("english", "arabic")
    val languageLabels = listOf(stringResource(R.string.atom_english), stringResource(R.string.ui_e24b2e347dca))
    // Rebuilt only when account changes; absent keys become "" through asText(""), and a blank
    // profile displayName falls back to user.displayName.
    val fields = remember(account) {
        mutableStateMapOf<String, String>().apply {
            profileFields.forEach { put(it.key, profile.path(it.key).asText("")) }
            if (this["displayName"].isNullOrBlank()) put("displayName", account.path("user").path("displayName").asText(""))
        }
    }
    // indexOf returns -1 for a missing or unknown role, so coerceAtLeast(0) starts the picker on
    // the first entry instead of indexing out of range; the language index below works the same
    // way.
    var role by remember { mutableIntStateOf(roleKeys.indexOf(profile.path("role").asText()).coerceAtLeast(0)) }
    var language by remember { mutableIntStateOf(languageKeys.indexOf(profile.path("preferredLanguage").asText()).coerceAtLeast(0)) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val provider = account.path("provider").asText("")
    val email = account.path("user").path("email").asText("")

    // Any provider other than "apple" or "google" adds no row, so the section may hold only the
    // email.
    if (provider.isNotBlank() || email.isNotBlank()) {
        AtomSection(stringResource(R.string.atom_account)) {
            if (email.isNotBlank()) AtomRow(email, symbol = AtomSymbol.Mail)
            when (provider) {
                "apple" -> AtomRow(stringResource(R.string.ui_d896d3619729))
                "google" -> AtomRow(stringResource(R.string.ui_b662fab04156))
            }
        }
    }
    profileFields.forEach { field ->
        val uppercase = field.key == "country"
        OutlinedTextField(
            value = fields[field.key].orEmpty(),
            onValueChange = { value -> fields[field.key] = if (uppercase) value.take(2).uppercase() else value },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
            label = { Text(stringResource(field.label)) },
            keyboardOptions = KeyboardOptions(capitalization = if (uppercase) KeyboardCapitalization.Characters else KeyboardCapitalization.Words),
            singleLine = true,
        )
    }
    ReviewPicker(stringResource(R.string.atom_role), roleLabels[role], roleLabels) { role = it }
    ReviewPicker(stringResource(R.string.atom_profile_language), languageLabels[language], languageLabels) { language = it }
    if (failed) Text(stringResource(R.string.atom_profile_save_failed), color = MaterialTheme.colorScheme.error)

    Button(
        onClick = {
            val values = fields.mapValues { it.value.trim() } + mapOf("role" to roleKeys[role], "preferredLanguage" to languageKeys[language])
            saving = true
            failed = false
            scope.launch {
                // Any thrown exception counts as failure; saving is cleared on both paths so the
                // fields and button re-enable.
                val saved = withContext(Dispatchers.IO) { runCatching { SessionHolder.api.saveProfile(values) }.isSuccess }
                saving = false
                if (saved) onSaved(values.getValue("preferredLanguage")) else failed = true
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = !saving && fields["country"]?.matches(Regex("[A-Z]{2}")) == true && profileFields.all { !fields[it.key].isNullOrBlank() },
    ) { Text(stringResource(R.string.email_save)) }
}
