package net.ralmevan.atomgrader

import android.app.LocaleManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.UUID
import net.ralmevan.atomgrader.client.AtomApi
import net.ralmevan.atomgrader.client.DeletionProof
import net.ralmevan.atomgrader.client.LocalData
import net.ralmevan.atomgrader.stubs.AtomStandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun s(id: Int) = app.getString(id)
    /**
     * Null values are dropped, so optional keys such as layoutVersion are left out rather than
     * sent as JSON null.
     */
    private fun tree(value: Map<String, Any?>): JsonNode = jacksonObjectMapper().valueToTree(value.filterValues { it != null })
    private fun exam(id: String, stage: String, level: Int, at: Long, keys: List<List<Int?>> = emptyList(), layout: String? = null) =
        mapOf("id" to id, "title" to id.uppercase(), "schoolStage" to stage, "gradeLevel" to level, "modifiedAt" to at, "modelCount" to 2,
            "questionCount" to 3, "choicesPerQuestion" to 4, "answerKeys" to keys, "layoutVersion" to layout)

    private fun until(what: String, ok: () -> Boolean) = compose.idleUntil(what, 500, ok)
    /**
     * The matchers are joined with and, so a node must carry every text; reduce throws if no text
     * is given.
     */
    private fun count(vararg texts: String) = compose.onAllNodes(texts.map { hasText(it) }.reduce(SemanticsMatcher::and)).fetchSemanticsNodes().size
    private fun shown(vararg texts: String) = count(*texts) > 0
    /** The grade's name (Arabic names under "ar"), and Home's folder row with its exam count. */
    private fun MainActivity.grade(stage: AtomStage, names: Int, level: Int) =
        if (resources.configuration.locales[0].language == "ar") resources.getStringArray(names)[level - 1]
        else getString(R.string.atom_grade_name, getString(stage.label), level)
    /**
     * A folder counts as shown only when a single node holds both the grade name and the plural
     * exam count.
     */
    private fun MainActivity.folder(stage: AtomStage, names: Int, level: Int, exams: Int) =
        shown(grade(stage, names, level), resources.getQuantityString(R.plurals.atom_exam_count, exams, exams))

    /** Runs [block] with every connection the app opens going through [proxies]; restores the JVM's selector after. */
    private fun through(proxies: (URI) -> List<Proxy>, block: () -> Unit) {
        // The default selector is saved first so the finally block can always put it back, even
        // when block throws.
        val direct = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = proxies(uri)
            // Failures are ignored here; the failing connection itself still reports to the
            // caller.
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        try { block() } finally { ProxySelector.setDefault(direct) }
    }

    /** Shares exams with [member] from an account that is then deleted, and the exams with it. */
    private fun leaverSharing(server: AtomStandInServer, member: String, exams: List<Map<String, Any?>>): String {
        val email = "${UUID.randomUUID()}@example.com"
        val leaver = server.addEmailAccount(email, TestAccounts.PASSWORD)
        // The exams are shared before the account is deleted, so the member already holds them
        // when the leaver goes away.
        exams.forEach { server.addExam(leaver, it, shared = true, memberIds = listOf(member)) }
        AtomApi(server.baseUrl, allowInsecureLocalhost = true).run {
            loginEmail(email, TestAccounts.PASSWORD, UUID.randomUUID().toString())
            deleteAccount(DeletionProof.Password(TestAccounts.PASSWORD))
        }
        return leaver
    }

    @Test
    fun homeSyncsFoldersOpensGradeAndExamAndKeepsCacheOffline() {
        val server = TestAccounts.server()
        val user = TestAccounts.signedIn(app, server)
        val d = exam("drawing", "secondary", 2, 150)
        // Algebra is the user's own primary grade 3 exam, with keys for both models and a layout
        // version.
        server.addExam(user, exam("algebra", "primary", 3, 300, listOf(listOf(0, 1, 2), listOf(3, 2, 1)), "academicV5RTL"))
        server.addExam(user, d)
        // Biology is shared into the same folder by a colleague, but its model B key is all null.
        server.addExam(server.addEmailAccount("colleague@example.com", TestAccounts.PASSWORD),
            exam("biology", "primary", 3, 200, listOf(listOf(0, 1, 2), listOf(null, null, null))), shared = true, memberIds = listOf(user))
        val c = exam("chemistry", "secondary", 2, 100)
        // Chemistry is shared into secondary grade 2 by an account that is then deleted.
        val leaver = leaverSharing(server, user, listOf(c))
        // The cache holds chemistry under the deleted owner, drawing under the user, and one
        // scanned paper for algebra.
        LocalData(File(app.filesDir, "ATOMOMR"), user).run {
            upsertSyncedExam(tree(c), leaver); upsertSyncedExam(tree(d), user)
            saveRecord(tree(mapOf("id" to "paper-1", "examID" to "algebra")), emptyMap())
        }
        SessionHolder.api.sendResults("algebra", listOf(mapOf("id" to "r1", "studentName" to "Sara", "correct" to 7, "total" to 10)))
        SessionHolder.api.sendResults("biology", listOf(mapOf("id" to "r2", "studentName" to "Omar", "correct" to 2, "total" to 3)))
        SessionHolder.api.saveProfile(mapOf("preferredLanguage" to "english"))

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Secondary grade 2 shows one exam even though chemistry is cached there, and primary
        // grade 3 shows two.
        until("synced folders") { main.folder(AtomStage.Secondary, R.array.atom_secondary_grades, 2, 1) }
        assertTrue(main.folder(AtomStage.Primary, R.array.atom_primary_grades, 3, 2) && shown(s(AtomStage.Primary.label)) && shown(s(AtomStage.Secondary.label)))
        // The preferred language saved in the profile must end up as the app locale "en".
        until("profile language") { app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags() == "en" }

        compose.onNodeWithText(main.grade(AtomStage.Primary, R.array.atom_primary_grades, 3)).performClick()
        val structure = main.getString(R.string.atom_exam_structure, 3, 4, 2); val ready = s(R.string.atom_keys_ready)
        until("grade screen") { shown("ALGEBRA", structure, ready) }
        // Biology has no ready keys because its model B key is null, and drawing belongs to
        // another grade.
        assertTrue(shown("BIOLOGY", structure) && !shown("BIOLOGY", ready) && !shown("DRAWING"))

        val website = s(R.string.ui_09d0f876f96a); val pdf = s(R.string.atom_export_pdf); val papers = s(R.string.ui_309934a0dd73)
        val excel = s(R.string.atom_export_excel); val edit = s(R.string.ui_012d1e5aa2ed)
        compose.onNodeWithText("ALGEBRA").performClick()
        until("Algebra's website results") { shown("Sara") && shown(edit) }
        assertEquals(2, count("\u2713"))
        assertTrue(shown(s(R.string.ui_3daa82feb837)) && shown(pdf) && shown(s(R.string.atom_export_svg)) && !shown(website))
        // The paper count "1" comes from the scan saved locally, and "7 / 10" comes from the
        // results sent to the server.
        assertTrue(shown(papers, "1") && shown(excel) && shown(s(R.string.ui_70bda1f6ab85)) && shown("7 / 10"))
        main.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("BIOLOGY").performClick()
        until("Biology's website results") { shown("Omar") }
        assertEquals(1, count("\u2713"))
        // For the shared exam, the export and edit actions are absent, the paper count is 0, and
        // only the website action shows.
        assertTrue(shown(website) && shown(papers, "0") && shown("2 / 3") && !shown(pdf) && !shown(excel) && !shown(edit))
        repeat(2) { compose.onNodeWithContentDescription(s(R.string.ui_2f8006e3915c)).performClick() }
        assertEquals(MainActivity.Area.Home, main.area)
        controller.pause().stop().destroy()

        // The server becomes unreachable: every connection goes through a proxy that is not there.
        val unreachable = ServerSocket(0).use { it.localPort }
        through({ listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", unreachable))) }) {
            val offline = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            until("the failed sync") { offline.dataError }
            // After the failed sync, both folders still show the same counts from the cache.
            assertTrue(offline.folder(AtomStage.Primary, R.array.atom_primary_grades, 3, 2))
            assertTrue(offline.folder(AtomStage.Secondary, R.array.atom_secondary_grades, 2, 1))
            compose.onNodeWithContentDescription(s(R.string.atom_account)).performClick()
            until("account screen") { shown(s(R.string.atom_load_failed)) }
        }
    }

    @Test
    fun foldersGroupByGradeInStageOrderNewestFirst() {
        fun e(id: String, stage: String, level: Int, at: Long, classified: Boolean = true) =
            tree(exam(id, stage, level, at) + ("isAcademicallyClassified" to classified))
        // Stage order runs primary, middle, secondary, then Other. An unknown stage, level 0 and
        // an unclassified exam all fall into Other with level 0.
        val folders = gradeFolders(listOf(e("s1", "secondary", 1, 5), e("p3old", "primary", 3, 1), e("x", "unknown", 2, 9),
            e("m2", "middle", 2, 3), e("p3new", "primary", 3, 8), e("p1", "primary", 1, 2), e("p0", "primary", 0, 4), e("free", "middle", 2, 6, false)))
        assertEquals(listOf(AtomGrade(AtomStage.Primary, 1), AtomGrade(AtomStage.Primary, 3), AtomGrade(AtomStage.Middle, 2),
            AtomGrade(AtomStage.Secondary, 1), AtomGrade(AtomStage.Other, 0)), folders.map { it.grade })
        // Within a folder, a larger modifiedAt comes first: p3new (8) before p3old (1).
        assertEquals(listOf("p3new", "p3old"), folders[1].exams.map { it.path("id").asText() })
        // The Other folder is also sorted newest first: x (9), free (6), p0 (4).
        assertEquals(listOf("x", "free", "p0"), folders[4].exams.map { it.path("id").asText() })
    }

    @Test
    fun syncPagesToTheEndAndRefusesAStuckOrEndlessCursor() {
        val server = TestAccounts.server()
        val user = TestAccounts.signedIn(app, server)
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        val store = LocalData(File(app.filesDir, "ATOMOMR"), user)
        repeat(3) { server.addExam(user, exam("own-$it", "primary", 1, 1)) }
        server.addExam(server.addEmailAccount("colleague@example.com", TestAccounts.PASSWORD), exam("shared", "middle", 1, 1),
            shared = true, memberIds = listOf(user))
        val gone = listOf(exam("gone-0", "middle", 2, 0), exam("gone-1", "middle", 2, 0))
        val leaver = leaverSharing(server, user, gone)
        // Both deleted exams are cached, but only gone-1 has a saved paper.
        gone.forEach { store.upsertSyncedExam(tree(it), leaver) }
        store.saveRecord(tree(mapOf("id" to "paper-1", "examID" to "gone-1")), emptyMap())
        // Two items per page forces the sync to follow the cursor across several requests.
        server.pageSize = 2
        val synced = main.synchronizeExams(store).map { it.path("id").asText() }.toSet()
        // gone-1 is kept because of its local paper, while gone-0 is dropped.
        assertEquals(setOf("own-0", "own-1", "own-2", "shared", "gone-1"), synced)
        assertTrue(store.ownsExam(tree(mapOf("id" to "own-0"))))
        assertFalse(store.ownsExam(tree(mapOf("id" to "shared"))))
        var requests = 0
        // NO_PROXY still reaches the server, and the selector is consulted once for each request,
        // so requests counts them.
        fun failedSync() = through({ requests++; listOf(Proxy.NO_PROXY) }) { assertThrows(IllegalStateException::class.java) { main.synchronizeExams(store) } }
        server.pageSize = 0
        failedSync()
        // With a page size of 0 the sync makes a single request and then throws.
        assertEquals(1, requests)
        leaverSharing(server, user, (0 until 995).map { exam("more-$it", "middle", 2, 0) })
        server.pageSize = 1
        requests = 0; failedSync()
        // With one item per page after the extra shares, the sync throws after exactly 1001
        // requests.
        assertEquals(1001, requests)
    }

    @Test
    fun ownershipTakesTheCloudOwnerThenTheLegacyOwner() {
        val store = LocalData(File(app.filesDir, "owners"), "me")
        fun owns(id: String, legacy: String? = null) = store.ownsExam(tree(mapOf("id" to id, "ownerTeacherID" to legacy)))
        store.upsertSyncedExam(tree(mapOf("id" to "mine")), "me"); store.upsertSyncedExam(tree(mapOf("id" to "theirs")), "other")
        // The cloud owner recorded at sync wins even over a different legacy owner, and "MINE"
        // matches the id synced as "mine". An unsynced exam counts as owned when it has no legacy
        // owner or a legacy owner of "me", but not when its legacy owner is "old-me".
        assertEquals(listOf(true, false, true, true, false), listOf(owns("MINE", "someone"), owns("theirs"), owns("local"), owns("local", "me"), owns("local", "old-me")))
        store.cacheLegacyOwnerIds(setOf("old-me"))
        // Once "old-me" is cached as a legacy id of this user, exams recorded under it count as
        // owned.
        assertTrue(owns("local", "old-me"))
    }
}
