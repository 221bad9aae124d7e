// Stand-in for the app's API server (the paths client/AtomApi.kt calls), for runs and tests: accounts, sessions,
// exams, results, images, rosters and profiles in memory, on 127.0.0.1. Run main() alone; it prints its base URL.
package net.ralmevan.atomgrader.stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import net.ralmevan.atomgrader.client.Entitlement

/**
 * Serves a JSON API under /v1 from in-memory maps: handle decodes the path, query, object body and
 * bearer token, runs route under the instance lock, and turns a Fail into its status and code and
 * any other exception into 500. route matches a method-and-path key in which the exams or rosters
 * id and the fifth segment become "*". Sign-in routes need no token, and every other route needs
 * the account's latest session token. Each exam save or owner deletion takes the next clock value,
 * which GET sync pages through for each viewer, listing removed or hidden exams as deleted. start
 * must run before baseUrl is read.
 */
class AtomStandInServer(
    private val port: Int = 0,
    private val google: IdentityIssuer = GoogleSignInStandIn.issuer,
    private val apple: IdentityIssuer = AppleSignInStandIn.issuer,
) {
    @Volatile var entitlement = Entitlement(active = false, lifetime = false, paidUntil = null, locked = false)
    /** The next this-many image uploads answer 503. */
    @Volatile var imageFailures = 0
    /** While true, the scores upload (PUT /exams/{id}/results) answers 503. */
    @Volatile var refuseScores = false
    @Volatile var deviceSwitchLimit = 3
    @Volatile var pageSize = 50
    lateinit var baseUrl: String
        private set

    private class Fail(val status: Int, val code: String) : Exception(code)
    private class Account(val id: String, val provider: String, val subject: String, var email: String, var displayName: String?) {
        var salt = ""; var passwordHash = ""; var verified = provider != "email"
        var device: String? = null; var session: String? = null
        val switches = mutableListOf<Long>()
        var profile: ObjectNode = mapper.createObjectNode()
        val rosters = LinkedHashMap<String, JsonNode>()
    }
    private class Code(val value: String, val purpose: String, val expires: Long) { var attempts = 0 }
    private class Exam(val id: String, val ownerId: String) {
        var payload = ""; var modifiedAt = 0L; var shared = false; var members = listOf<String>()
        var seq = 0L; var deleted = false
        val viewers = mutableSetOf<String>()
        val records = LinkedHashMap<String, JsonNode>()
        val images = LinkedHashMap<String, ByteArray>()
        fun visibleTo(user: String) = !deleted && (user == ownerId || (shared && user in members))
    }

    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>()
    private val codes = HashMap<String, Code>()
    private val lastCodes = HashMap<String, String>()
    private val codesSent = HashMap<String, MutableList<Long>>()
    private val exams = HashMap<String, Exam>()
    private var clock = 0L
    private var server: HttpServer? = null
    private val random = SecureRandom()

    fun start(): AtomStandInServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.createContext("/v1/") { handle(it) }
        http.start()
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}/v1"
        return this
    }

    fun stop() { server?.stop(0); server = null }

    @Synchronized fun reset() {
        accounts.clear(); sessions.clear(); codes.clear(); lastCodes.clear(); codesSent.clear(); exams.clear()
        entitlement = Entitlement(active = false, lifetime = false, paidUntil = null, locked = false)
        imageFailures = 0; refuseScores = false; deviceSwitchLimit = 3; pageSize = 50
    }

    /** The last one-time code "sent" to this address. */
    @Synchronized fun lastCode(email: String): String? = lastCodes[email.trim().lowercase()]

    @Synchronized fun accountId(email: String): String? = accounts.values.firstOrNull { it.email == email.trim().lowercase() }?.id

    /** A verified email account, as if registered and verified; returns its id. */
    @Synchronized fun addEmailAccount(email: String, password: String): String {
        val address = email.trim().lowercase()
        check(emailAccount(address) == null)
        return Account(UUID.randomUUID().toString(), "email", address, address, null)
            .also { it.setPassword(password); it.verified = true; accounts[it.id] = it }.id
    }

    /** Stores an exam document (a Map or JsonNode with an "id") for an account, as its upload would. */
    @Synchronized fun addExam(userId: String, document: Any, shared: Boolean = false, memberIds: List<String> = emptyList()): String {
        val node = mapper.valueToTree<JsonNode>(document)
        val id = node.path("id").asText().lowercase()
        require(id.isNotBlank() && userId in accounts)
        saveExam(userId, id, Base64.getEncoder().encodeToString(mapper.writeValueAsBytes(node)), System.currentTimeMillis(), shared, memberIds)
        return id
    }

    /** Stores a roster (with its "id") for an account. */
    @Synchronized fun addRoster(userId: String, roster: Any) {
        val node = mapper.valueToTree<ObjectNode>(roster)
        accounts.getValue(userId).rosters[node.path("id").asText()] = node
    }

    @Synchronized fun uploadedRecords(examId: String): List<JsonNode> = exams[examId.lowercase()]?.records?.values?.toList().orEmpty()

    /** Uploaded images of an exam, as "names/<recordId>" and "papers/<recordId>". */
    @Synchronized fun uploadedImages(examId: String): Set<String> = exams[examId.lowercase()]?.images?.keys?.toSet().orEmpty()
    @Synchronized fun uploadedImage(examId: String, name: String): ByteArray? = exams[examId.lowercase()]?.images?.get(name)

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val reply = try {
            val parts = exchange.requestURI.rawPath.removePrefix("/v1/").split("/").map { URLDecoder.decode(it, "UTF-8") }
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
            val raw = exchange.requestBody.readBytes()
            val body = if (raw.isEmpty()) mapper.createObjectNode() else runCatching { mapper.readTree(raw) }.getOrNull()
                ?.takeIf { it.isObject } ?: throw Fail(400, "bad_request")
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) { route(exchange.requestMethod, parts, query, body, bearer) }
        } catch (fail: Fail) {
            status = fail.status; mapOf("error" to fail.code)
        } catch (error: Exception) {
            error.printStackTrace(); status = 500; mapOf("error" to "server_error")
        }
        val bytes = mapper.writeValueAsBytes(reply)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, parts: List<String>, query: Map<String, String>, body: JsonNode, bearer: String?): Any {
        val key = method + " " + parts.mapIndexed { i, part ->
            if ((i == 1 && parts[0] in setOf("exams", "rosters")) || i == 4) "*" else part
        }.joinToString("/")
        when (key) {
            "POST auth/google" -> {
                val device = device(body)
                val id = google.verify(body.need("idToken")) ?: throw Fail(401, "invalid_token")
                return signIn(providerAccount("google", id, null), device)
            }
            "POST auth/apple" -> {
                val device = device(body)
                val id = appleIdentity(body) ?: throw Fail(401, "invalid_token")
                return signIn(providerAccount("apple", id, body.text("fullName")?.takeIf { it.isNotBlank() }), device)
            }
            "POST auth/email/register" -> {
                val email = email(body); val password = password(body, "password")
                val existing = emailAccount(email)
                if (existing?.verified == true) throw Fail(409, "email_taken")
                val account = existing ?: Account(UUID.randomUUID().toString(), "email", email, email, null).also { accounts[it.id] = it }
                sendCode(email, "verify")
                account.setPassword(password)
                return mapOf("sent" to true)
            }
            "POST auth/email/verify" -> {
                val email = email(body); val device = device(body)
                val account = emailAccount(email) ?: throw Fail(400, "invalid_code")
                admit(account, device); useCode(email, "verify", body.need("code"))
                account.verified = true
                return signIn(account, device)
            }
            "POST auth/email/login" -> {
                val email = email(body); val device = device(body)
                val account = emailAccount(email)?.takeIf { it.matches(body.text("password").orEmpty()) }
                    ?: throw Fail(401, "invalid_credentials")
                if (!account.verified) throw Fail(403, "email_not_verified")
                return signIn(account, device)
            }
            "POST auth/email/forgot" -> {
                val email = email(body)
                if (emailAccount(email) != null) sendCode(email, "reset")
                return mapOf("sent" to true)
            }
            "POST auth/email/reset" -> {
                val email = email(body); val device = device(body); val password = password(body, "newPassword")
                val account = emailAccount(email) ?: throw Fail(400, "invalid_code")
                admit(account, device); useCode(email, "reset", body.need("code"))
                account.setPassword(password); account.verified = true
                return signIn(account, device)
            }
        }
        val account = authenticate(bearer)
        when (key) {
            "GET me" -> return mapOf(
                "user" to mapOf("id" to account.id, "email" to account.email, "displayName" to account.displayName),
                "provider" to account.provider, "profile" to account.profile)
            "DELETE me" -> { checkProof(account, body); deleteAccount(account); return mapOf("deleted" to true) }
            "POST me/password" -> {
                if (account.provider != "email") throw Fail(400, "not_email_account")
                if (!account.matches(body.text("currentPassword").orEmpty())) throw Fail(401, "unauthorized")
                account.setPassword(password(body, "newPassword"))
                return mapOf("changed" to true)
            }
            "PUT me/profile" -> { account.profile = (body as ObjectNode).deepCopy(); return mapOf("profile" to account.profile) }
            "GET entitlement" -> return mapOf("entitlement" to entitlement)
            "GET sync" -> {
                val since = query["since"]?.toLongOrNull() ?: throw Fail(400, "bad_request")
                val changed = exams.values.filter { it.seq > since && account.id in it.viewers }.sortedBy { it.seq }
                val page = changed.take(pageSize)
                return mapOf(
                    "exams" to page.map { exam ->
                        if (!exam.visibleTo(account.id)) mapOf("id" to exam.id, "deleted" to true)
                        else mapOf("id" to exam.id, "payload" to exam.payload, "ownerId" to exam.ownerId,
                            "modifiedAt" to exam.modifiedAt, "shared" to exam.shared, "deleted" to false)
                    },
                    "nextSince" to (page.lastOrNull()?.seq ?: since), "hasMore" to (changed.size > page.size))
            }
            "PUT exams/*" -> {
                val id = parts[1].lowercase()
                val payload = body.need("payload")
                val document = runCatching { mapper.readTree(Base64.getDecoder().decode(payload)) }.getOrNull()
                if (document?.isObject != true || !document.path("id").asText().equals(id, true)) throw Fail(400, "invalid_payload")
                val modifiedAt = body.get("modifiedAt")?.takeIf { it.isIntegralNumber }?.asLong() ?: throw Fail(400, "bad_request")
                val members = body.path("memberIds").filter { it.isTextual }.map { it.asText() }
                saveExam(account.id, id, payload, modifiedAt, body.path("shared").asBoolean(), members)
                return mapOf("id" to id, "modifiedAt" to modifiedAt)
            }
            "GET exams/*/results" -> return mapOf("results" to mapOf("records" to exam(parts[1], account).records.values.toList()))
            "PUT exams/*/results" -> {
                val exam = exam(parts[1], account)
                if (refuseScores) throw Fail(503, "unavailable")
                val records = body.path("records")
                if (!records.isArray || records.any { it.path("id").asText().isBlank() }) throw Fail(400, "bad_request")
                records.forEach { exam.records[it.path("id").asText().lowercase()] = it }
                return mapOf("saved" to records.size())
            }
            "DELETE exams/*/results" -> {
                val exam = exam(parts[1], account)
                if (exam.ownerId != account.id) throw Fail(403, "forbidden")
                exam.records.clear(); exam.images.clear()
                return mapOf("deleted" to true)
            }
            "PUT exams/*/results/images/*", "PUT exams/*/results/papers/*" -> {
                val exam = exam(parts[1], account)
                if (imageFailures > 0) { imageFailures--; throw Fail(503, "unavailable") }
                val record = parts[4].lowercase()
                if (record !in exam.records) throw Fail(404, "not_found")
                val jpeg = runCatching { Base64.getDecoder().decode(body.need("jpeg")) }.getOrNull()
                if (jpeg == null || jpeg.size < 3 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) throw Fail(400, "invalid_image")
                exam.images[(if (parts[3] == "images") "names/" else "papers/") + record] = jpeg
                return mapOf("saved" to true)
            }
            "GET rosters" -> return mapOf("rosters" to account.rosters.values.toList())
            "PUT rosters/*" -> {
                val roster = (body as ObjectNode).deepCopy().put("id", parts[1])
                account.rosters[parts[1]] = roster
                return mapOf("roster" to roster)
            }
        }
        throw Fail(404, "not_found")
    }

    private fun authenticate(bearer: String?): Account {
        val account = bearer?.let { sessions[it] }?.let { accounts[it] } ?: throw Fail(401, "unauthorized")
        if (account.session != bearer) throw Fail(401, "session_replaced")
        return account
    }

    /** Refuses a sign-in from a new device once the account switched devices too often in 30 days. */
    private fun admit(account: Account, device: String) {
        if (account.device == null || account.device == device) return
        val now = System.currentTimeMillis()
        account.switches.removeAll { it < now - 30L * 24 * 3600 * 1000 }
        if (account.switches.size >= deviceSwitchLimit) throw Fail(403, "device_switch_limit")
    }

    /** One session per account: a new sign-in replaces the earlier one. */
    private fun signIn(account: Account, device: String): Map<String, Any?> {
        admit(account, device)
        if (account.device != null && account.device != device) account.switches += System.currentTimeMillis()
        account.device = device
        val token = hex(32)
        sessions[token] = account.id; account.session = token
        return mapOf("token" to token, "user" to mapOf("id" to account.id, "email" to account.email, "displayName" to account.displayName))
    }

    private fun providerAccount(provider: String, identity: StandInIdentity, fullName: String?): Account {
        val account = accounts.values.firstOrNull { it.provider == provider && it.subject == identity.subject }
            ?: Account(UUID.randomUUID().toString(), provider, identity.subject, identity.email,
                identity.fullName.takeIf { provider == "google" }).also { accounts[it.id] = it }
        fullName?.let { account.displayName = it }
        return account
    }

    private fun checkProof(account: Account, body: JsonNode) {
        if (account.provider == "email") {
            if (!account.matches(body.text("password").orEmpty())) throw Fail(401, "unauthorized")
            return
        }
        val proof = body.path("proof")
        if (proof.text("provider") != account.provider) throw Fail(403, "wrong_account")
        val identity = if (account.provider == "google") google.verify(proof.need("idToken")) else appleIdentity(proof)
        if (identity == null) throw Fail(401, "unauthorized")
        if (identity.subject != account.subject) throw Fail(403, "wrong_account")
    }

    /** Apple's token counts only with the raw nonce whose hash it carries. */
    private fun appleIdentity(body: JsonNode) =
        apple.verify(body.need("identityToken"))?.takeIf { it.nonceHash == sha256(body.need("rawNonce")) }

    private fun deleteAccount(account: Account) {
        accounts.remove(account.id)
        sessions.values.removeAll { it == account.id }
        if (account.provider == "email") { codes.remove(account.email); lastCodes.remove(account.email) }
        exams.values.filter { it.ownerId == account.id && !it.deleted }.forEach {
            it.deleted = true; it.seq = ++clock; it.records.clear(); it.images.clear()
        }
    }

    private fun saveExam(userId: String, id: String, payload: String, modifiedAt: Long, shared: Boolean, members: List<String>) {
        val existing = exams[id]
        if (existing != null && !existing.deleted && existing.ownerId != userId) throw Fail(403, "forbidden")
        val exam = existing?.takeUnless { it.deleted } ?: Exam(id, userId).also { exams[id] = it }
        exam.payload = payload; exam.modifiedAt = modifiedAt; exam.shared = shared; exam.members = members
        exam.seq = ++clock
        exam.viewers += userId; if (shared) exam.viewers += members
    }

    private fun exam(id: String, account: Account) =
        exams[id.lowercase()]?.takeIf { it.visibleTo(account.id) } ?: throw Fail(404, "not_found")

    private fun emailAccount(email: String) = accounts.values.firstOrNull { it.provider == "email" && it.email == email }

    private fun sendCode(email: String, purpose: String) {
        val now = System.currentTimeMillis()
        val sent = codesSent.getOrPut(email) { mutableListOf() }.apply { removeAll { it < now - 600_000 } }
        if (sent.size >= 5) throw Fail(429, "rate_limited")
        sent += now
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[email] = Code(code, purpose, now + 600_000); lastCodes[email] = code
        println("AtomStandInServer: $purpose code for $email is $code")
    }

    private fun useCode(email: String, purpose: String, value: String) {
        val code = codes[email]?.takeIf { it.purpose == purpose && it.expires > System.currentTimeMillis() && it.attempts < 5 }
            ?: throw Fail(400, "invalid_code")
        if (!MessageDigest.isEqual(code.value.toByteArray(), value.toByteArray())) { code.attempts++; throw Fail(400, "invalid_code") }
        codes.remove(email)
    }

    private fun device(body: JsonNode) = body.text("deviceId")?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
        ?: throw Fail(400, "invalid_device")

    private fun email(body: JsonNode) = body.need("email").trim().lowercase().takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }
        ?: throw Fail(400, "invalid_email")

    private fun password(body: JsonNode, field: String) = body.need(field).takeIf { it.length >= 8 } ?: throw Fail(400, "weak_password")

    private fun Account.setPassword(password: String) { salt = hex(16); passwordHash = sha256(salt + password) }

    private fun Account.matches(password: String) =
        passwordHash.isNotEmpty() && MessageDigest.isEqual(passwordHash.toByteArray(), sha256(salt + password).toByteArray())

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun JsonNode.text(field: String) = get(field)?.takeIf { it.isTextual }?.asText()

    private fun JsonNode.need(field: String) = text(field)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "bad_request")

    companion object {
        const val PROPERTY = "atomgrader.api"
        private val mapper = jacksonObjectMapper()
        private var shared: AtomStandInServer? = null

        /** One server per class loader, since SessionHolder reads the base URL once; sets the property on every call. */
        @Synchronized fun shared(): AtomStandInServer =
            (shared ?: AtomStandInServer().start().also { shared = it }).also { System.setProperty(PROPERTY, it.baseUrl) }

        fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}

fun main(args: Array<String>) {
    val server = AtomStandInServer(port = args.firstOrNull()?.toInt() ?: 0).start()
    println("AtomStandInServer listening at ${server.baseUrl} (run the app with -D${AtomStandInServer.PROPERTY}=${server.baseUrl})")
}
