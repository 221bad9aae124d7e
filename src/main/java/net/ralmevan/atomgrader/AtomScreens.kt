/*
 * Builds the Compose screens for signing in, browsing exams grouped by grade, viewing one exam and
 * listing its graded papers, plus helpers that read exam and result JSON. Exam nodes pass through
 * atomGrade into gradeFolders. HomeScreen regroups those folders by stage, and GradeScreen shows
 * one folder, titled by gradeName. The list screens build their LazyColumn content as a lambda
 * held by remember and keyed on every input it reads, so a changed input rebuilds the item set.
 * score and examName turn raw nodes into display text, and ReviewPicker keeps its own open or
 * closed menu state.
 */
package net.ralmevan.atomgrader

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fasterxml.jackson.databind.JsonNode
import net.ralmevan.atomgrader.client.ResultMapper

/**
 * Lays out the sign-in choices top to bottom in one scrollable column. The Google button and its
 * spacer appear only when onGoogle is non-null, and message appears under the email button only
 * when it is non-null.
 */
@Composable
fun SignInScreen(
    message: String?,
    onGoogle: (() -> Unit)?,
    apple: () -> Unit,
    email: () -> Unit
) {
    // verticalScroll comes before the paddings, so the padding sits inside the scrolling content
    // and scrolls with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(top = 60.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AtomLogo(Modifier.size(120.dp))
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.atom_sign_in), color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 29.sp)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.atom_sign_in_intro), color = AtomMuted, fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 23.sp)
        Spacer(Modifier.height(18.dp))
        // The Apple button is forced to left-to-right layout, so its logo stays before the text
        // even in a right-to-left locale. The Google button keeps the ambient direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { ProviderButton(stringResource(R.string.atom_apple_fixed), R.drawable.atom_apple, apple) }
        if (onGoogle != null) { Spacer(Modifier.height(16.dp)); ProviderButton(stringResource(R.string.ui_b662fab04156), R.drawable.atom_google, onGoogle) }
        Spacer(Modifier.height(16.dp))
        OutlinedButton(
            email,
            Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.7f))
        ) { EmailButtonLabel() }
        message?.let { Spacer(Modifier.height(16.dp)); Text(it, color = AtomMuted, fontSize = 16.sp, textAlign = TextAlign.Center) }
    }
}

/**
 * Draws a white filled button with the logo at 21dp before the label. The image has no content
 * description, so accessibility services read only the text.
 */
@Composable
private fun ProviderButton(text: String, logo: Int, onClick: () -> Unit) = Button(
    onClick,
    Modifier.fillMaxWidth().heightIn(min = 52.dp),
    shape = RoundedCornerShape(10.dp),
    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
) {
    Image(painterResource(logo), null, Modifier.size(21.dp))
    Spacer(Modifier.width(10.dp))
    Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
}

/**
 * A missing gradeLevel reads as 0, a missing schoolStage matches no code, and a missing
 * isAcademicallyClassified counts as true. A grade is kept only when the level is at least 1, the
 * stage is a known entry other than Other, and the flag holds. Every other node becomes
 * AtomGrade(Other, 0), so all of them share one folder. For example, gradeLevel 0 with a valid
 * stage still gives Other, 0.
 */
fun JsonNode.atomGrade(): AtomGrade {
    val level = path("gradeLevel").asInt()
    val stage = AtomStage.entries.firstOrNull { it.code == path("schoolStage").asText() } ?: AtomStage.Other
    return if (level >= 1 && stage != AtomStage.Other && path("isAcademicallyClassified").asBoolean(true)) AtomGrade(stage, level)
    else AtomGrade(AtomStage.Other, 0)
}

/** Localized grade name; Arabic uses the per-stage grade names when one exists for the level. */
@Composable
fun gradeName(grade: AtomGrade) = stringResource(grade.stage.label).let { label -> if (grade.stage == AtomStage.Other) label else if (LocalConfiguration.current.locales[0].language == "ar") (when (grade.stage) {
    // The Arabic arrays are indexed from level 1, so level 3 reads index 2. A level past the end
    // of the array falls back to the formatted label-and-level string. The Other branch only
    // completes the when, because Other grades return the bare label before reaching it.
    AtomStage.Primary -> stringArrayResource(R.array.atom_primary_grades)
    AtomStage.Middle -> stringArrayResource(R.array.atom_middle_grades)
    AtomStage.Secondary -> stringArrayResource(R.array.atom_secondary_grades)
    AtomStage.Other -> emptyArray()
}).getOrNull(grade.level - 1) ?: stringResource(R.string.atom_grade_name, label, grade.level) else stringResource(R.string.atom_grade_name, label, grade.level) }

/** Groups exams by grade, newest first within each grade, ordered by stage and level. */
fun gradeFolders(exams: List<JsonNode>) = exams.groupBy { it.atomGrade() }.map { (grade, values) -> GradeFolder(grade, values.sortedByDescending { it.path("modifiedAt").asDouble() }) }
    .sortedWith(compareBy<GradeFolder>({ it.grade.stage.ordinal }, { it.grade.level }))

/**
 * Shows the toolbar above a lazy list. The list holds the add action, then a loading or empty
 * hint, then one item per stage containing that stage's folders.
 */
@Composable
fun HomeScreen(
    folders: List<GradeFolder>,
    isLoading: Boolean,
    onAdd: () -> Unit,
    onAccount: () -> Unit,
    onFolder: (GradeFolder) -> Unit
) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AtomToolbar(
            title = stringResource(R.string.app_name),
            onAccount = onAccount
        )
        // The keys cover every value the lambda reads, so a new folder list or loading flag
        // rebuilds the items.
        val screenContent: LazyListScope.() -> Unit = remember(isLoading, folders, onAdd, onFolder) {
            {
                item { HomeAddAction(onAdd)(this) }
                // While loading, LoadingHint shows in place of the empty-folders hint. The empty hint
                // shows only once loading has ended with no folders.
                if (isLoading) item { LoadingHint() }
                if (!isLoading && folders.isEmpty()) item { EmptyFoldersHint() }
                // groupBy keeps stages in the order they first appear, which is the stage order
                // already sorted by gradeFolders. Keying each item by stage name lets it keep its
                // state when other stages appear or vanish.
                folders.groupBy { it.grade.stage }.forEach { (stage, stageFolders) ->
                    item(key = stage.name) { HomeStageItem(stage, stageFolders, onFolder)(this) }
                }
            }
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(24.dp), content = screenContent)
    }
}

/**
 * path gives empty text for a missing title, so a missing title and a blank title both fall back
 * to the default string.
 */
@Composable
fun examName(exam: JsonNode) = exam.path("title").asText().ifBlank { stringResource(R.string.ui_3956e635cf0c) }

/**
 * Titles the list with the localized grade name and shows an add item above the folder's exams.
 */
@Composable
fun GradeScreen(
    folder: GradeFolder,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onExam: (JsonNode) -> Unit
) {
    val title = gradeName(folder.grade)
    val screenContent: LazyListScope.() -> Unit = remember(folder, onAdd, onExam) {
        {
            item { GradeAddItem(onAdd) }
            item { GradeExamsItem(folder, onExam)(this) }
        }
    }
    AtomList(title, onBack, content = screenContent)
}

/**
 * Shows the sections in a fixed order: answer keys, scan action, printable sheets, results, and
 * then two optional sections. The website-results section appears only when that list is
 * non-empty, and the edit section appears only when actions.edit is non-null.
 */
@Composable
fun ExamScreen(
    exam: JsonNode,
    count: Int,
    websiteResults: List<JsonNode>,
    actions: ExamActions
) {
    AtomPage(examName(exam), actions.back) {
        val keys = exam.path("answerKeys")
        AtomSection(stringResource(R.string.atom_answer_keys)) { ExamModelRows(exam, keys, actions) }
        AtomAction(stringResource(R.string.ui_3daa82feb837), AtomSymbol.Scan, true, actions.scan)
        AtomSection(stringResource(R.string.atom_printable_sheets)) { ExamPrintSection(actions) }
        AtomSection(stringResource(R.string.atom_results)) { ExamPaperSection(count, actions) }
        if (websiteResults.isNotEmpty()) AtomSection(stringResource(R.string.ui_f96d093ceb74)) { ExamResultRows(websiteResults) }
        if (actions.edit != null) AtomSection(stringResource(R.string.ui_b0b863e84a84)) { ExamEditRow(actions) }
    }
}

/**
 * Returns "correct / total" text, or null. A record with a grade field is first passed to
 * ResultMapper.toUpload. Any exception there is swallowed, and the code falls back to the record's
 * result object, or to the record itself when result is absent. A missing correct gives null,
 * while a missing total reads as 0, so {"correct": 7} gives "7 / 0".
 */
fun score(record: JsonNode): String? {
    val gradeResult = record.get("result") ?: record
    if (record.has("grade")) runCatching { ResultMapper.toUpload(record) }.getOrNull()?.let { return "${it["correct"]} / ${it["total"]}" }
    val correct = gradeResult.get("correct") ?: return null
    return "${correct.asInt()} / ${gradeResult.path("total").asInt()}"
}

/** Lists graded papers; each paper's thumbnail comes from thumbnailLoader. */
@Composable
fun PapersScreen(
    records: List<JsonNode>,
    onBack: () -> Unit,
    thumbnailLoader: suspend (JsonNode) -> Bitmap? = { null },
    onPaper: (JsonNode) -> Unit
) {
    // Keyed on records, the loader and the callback, so passing a new loader also rebuilds the
    // list.
    val screenContent: LazyListScope.() -> Unit = remember(records, thumbnailLoader, onPaper) {
        {
            // For an empty list only the hint shows, because itemsIndexed adds no rows.
            if (records.isEmpty()) item { EmptyPapersHint() }
            itemsIndexed(records) { index, _ ->
                PapersItemContent(records, thumbnailLoader, records, onPaper, index)
            }
        }
    }
    AtomList(stringResource(R.string.atom_graded_papers), onBack, 0, content = screenContent)
}

@Composable
fun EmailButtonLabel() = Text(stringResource(R.string.ui_0ffab88146ca), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)

/**
 * HomeScreen shows this hint while isLoading is true.
 */
@Composable
fun LoadingHint() = Text(stringResource(R.string.atom_loading), color = AtomMuted)

@Composable
fun EmptyFoldersHint() = Text(stringResource(R.string.ui_03a2bfafa13d), color = AtomMuted)

@Composable
fun EmptyPapersHint() = Text(stringResource(R.string.ui_0bd12b9a8e8d), color = AtomMuted, modifier = Modifier.padding(16.dp))

@Composable
fun SaveButtonLabel() = Text(stringResource(R.string.ui_1b9cc26372a9))

/**
 * The button shows the title with the current choice, and tapping it opens a menu of items.
 * Picking an item closes the menu and reports the item's index, not its text.
 */
@Composable
fun ReviewPicker(title: String, current: String, items: List<String>, onPick: (Int) -> Unit) {
    // The open flag lives in this composable's remember, so the menu starts closed whenever the
    // picker re-enters composition.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open = true }, Modifier.fillMaxWidth()) { Text("$title: $current") }
        DropdownMenu(open, { open = false }) {
            items.forEachIndexed { index, item -> DropdownMenuItem({ Text(item) }, { open = false; onPick(index) }) }
        }
    }
}
