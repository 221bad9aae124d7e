/*
 * Draws the screen for whichever area MainActivity currently holds, reading that activity's state
 * and wiring each screen's callbacks back to it. Content switches on mainActivity.area and passes
 * state such as folders, records and the exam into the matching screen. Navigation works by
 * assigning mainActivity.area or by launching child activities and result launchers that the
 * activity owns. Callbacks are remembered against the activity, and against the exam where they
 * capture it, so recompositions reuse the same instances.
 */
package net.ralmevan.atomgrader

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.fasterxml.jackson.databind.JsonNode

/**
 * Holds no state of its own; every value shown is read through mainActivity when Content composes.
 */
internal class AreaContent(private val mainActivity: MainActivity) {

    @Composable
    fun Content() {
        // Keyed on the area so each screen starts with its own composition state.
        key(mainActivity.area) {
            when (mainActivity.area) {
                MainActivity.Area.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = AtomTint)
                }
                // The Google action is built only when hasGoogleServices returns true; otherwise
                // null is passed in its place.
                MainActivity.Area.SignIn -> SignInScreen(
                    mainActivity.signInMessage,
                    if (mainActivity.hasGoogleServices()) remember(mainActivity) { SignInAction(mainActivity) } else null,
                    remember(mainActivity) { { mainActivity.startAppleSignIn() } },
                    remember(mainActivity) { { mainActivity.emailLogin.launch(Intent(mainActivity, EmailAuthActivity::class.java)) } }
                )
                MainActivity.Area.Home -> HomeScreen(
                    mainActivity.folders,
                    mainActivity.loading,
                    remember(mainActivity) { { mainActivity.editor() } },
                    remember(mainActivity) { { mainActivity.area = MainActivity.Area.Account } },
                    remember(mainActivity) { OpenFolderAction(mainActivity) }
                )
                // When activeFolder is null, let skips GradeScreen and this area composes nothing.
                MainActivity.Area.Grade -> mainActivity.activeFolder?.let { folder ->
                    GradeScreen(
                        folder,
                        remember(mainActivity) { BackAction(mainActivity) },
                        remember(mainActivity) { { mainActivity.editor() } },
                        remember(mainActivity) { OpenExamAction(mainActivity) }
                    )
                }
                // Like Grade, a null exam leaves the area empty.
                MainActivity.Area.Exam -> mainActivity.exam?.let { exam ->
                    val editable = mainActivity.examEditable
                    // Most lambdas here read mainActivity when invoked, so keying on the activity
                    // alone is enough. The edit lambdas capture exam, so they are also keyed on it
                    // and rebuilt when it changes. onExport is null while records is empty.
                    // onPrintSheet exists only when the exam's layoutVersion text equals
                    // "academicV5RTL"; a missing field does not match.
                    ExamScreen(
                        exam,
                        mainActivity.records.size,
                        mainActivity.websiteResults,
                        ExamActions(
                            onBack = remember(mainActivity) { BackAction(mainActivity) },
                            onCamera = remember(mainActivity) { { mainActivity.openChild(CameraActivity::class.java) } },
                            onPrintPdf = remember(mainActivity) { { mainActivity.pdfPicker.launch(arrayOf("application/pdf")) } },
                            onEdit = if (editable) remember(mainActivity, exam) { { mainActivity.editor(exam) } } else null,
                            onEditPage = if (editable) remember(mainActivity, exam) { { page: Int -> mainActivity.editor(exam, page) } } else null,
                            onPapers = remember(mainActivity) { { mainActivity.area = MainActivity.Area.Papers } },
                            onExport = if (mainActivity.records.isEmpty()) null else remember(mainActivity) { { mainActivity.exportDialogOpen = true } },
                            onUploadResults = remember(mainActivity) { { mainActivity.openChild(ResultsUploadActivity::class.java) } },
                            onWebsite = remember(mainActivity) { OpenWebsiteAction(mainActivity) },
                            onPrintSheet = if (exam.path("layoutVersion").asText() == "academicV5RTL") remember(mainActivity) { { format: SheetFormat -> mainActivity.choosingSheet = format } } else null
                        )
                    )
                }
                // Opening a paper sends the record's id field as text, together with accountId, to
                // ReviewActivity through the childScreen launcher.
                MainActivity.Area.Papers -> PapersScreen(
                    mainActivity.records,
                    remember(mainActivity) { BackAction(mainActivity) },
                    remember(mainActivity) { PaperThumbnailLoader(mainActivity) },
                    remember(mainActivity) { { record: JsonNode -> mainActivity.childScreen.launch(Intent(mainActivity, ReviewActivity::class.java).putExtra("recordId", record.path("id").asText()).putExtra("accountId", mainActivity.accountId)) } }
                )
                // The language callback leaves the profile first, then applies a language only if
                // fromProfile maps the preferred string to one.
                MainActivity.Area.Profile -> TeacherProfileScreen(
                    remember(mainActivity) { BackAction(mainActivity) },
                    remember(mainActivity) {
                        { preferred: String ->
                            mainActivity.back()
                            AtomAppLanguage.fromProfile(preferred)?.let { AtomAppLanguage.apply(mainActivity, it) }
                        }
                    }
                )
                // AccountContent(mainActivity) produces a function that is invoked with the page's
                // receiver as its argument.
                MainActivity.Area.Account -> AtomPage(
                    stringResource(R.string.atom_account),
                    remember(mainActivity) { BackAction(mainActivity) }
                ) { AccountContent(mainActivity)(this) }
            }
        }
    }
}
