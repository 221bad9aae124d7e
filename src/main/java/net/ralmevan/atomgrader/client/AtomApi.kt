/*
 * Wraps a JSON-over-HTTPS service. Sign-in methods post credentials through login, which stores
 * the returned bearer token, and every other call goes through request, which attaches that token,
 * sends the body as JSON and parses the reply into a Jackson tree or throws ApiException. The
 * token is shared mutable state: sign-ins and restoreSession set it, signOut and a confirmed
 * deletion clear it, and request clears it on a qualifying 401 and reports the error to
 * onSessionInvalidated. Authenticated calls fail locally until a token is present.
 */
package net.ralmevan.atomgrader.client

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.UUID
import kotlin.text.Charsets

class AtomApi(
    baseUrl: String = "https://api.scoring.example/v1",
    allowInsecureLocalhost: Boolean = false,
    var appVersion: String? = null,
) {
    /**
     * Paths all begin with '/', so trimming keeps the join single-slashed: '.../v1/' plus '/me'
     * gives '.../v1/me'.
     */
    private val base = baseUrl.trimEnd('/')
    /**
     * Invoked synchronously on the thread whose request got the 401, with the server's error code.
     */
    @Volatile var onSessionInvalidated: ((String) -> Unit)? = null
    private val mapper = jacksonObjectMapper()
    @Volatile var token: String? = null
        private set
    init {
        val uri = URI(base)
        require(
            uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                (
                    uri.scheme == "https" || (
                        allowInsecureLocalhost &&
                            uri.scheme == "http" &&
                            uri.host in setOf("127.0.0.1", "localhost")
                        )
                ),
        ) { "API must use HTTPS; localhost HTTP requires explicit test mode" }
    }
    /**
     * Sets a stored token without contacting the server; a blank value throws rather than clearing
     * the session.
     */
    fun restoreSession(value: String) { require(value.isNotBlank()); token = value }
    fun signOut() { token = null }

    /**
     * URLEncoder uses form encoding, where a space becomes '+', so '+' is rewritten to '%20'; a
     * literal '+' is already '%2B' and is untouched. Example: 'exam 1/a' becomes 'exam%201%2Fa'.
     */
    private fun segment(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    private fun request(method: String, path: String, body: Any? = null, authenticated: Boolean = true): JsonNode {
        // The token is captured once so the 401 check below compares against the token actually
        // sent; with no token an authenticated call throws IllegalStateException before any
        // connection opens.
        val currentToken = if (authenticated) token ?: error("Sign in required") else null
        val connection = URI(base + path).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            // A 3xx reply is not followed and goes down the error path below as an ApiException.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-App-Platform", "android")
            appVersion?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("X-App-Version", it) }
            currentToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before responseCode is read, because reading the status
                // sends the request.
                connection.outputStream.use { mapper.writeValue(it, body) }
            }
            val code = connection.responseCode
            // inputStream throws on error statuses, so error bodies come from errorStream, which
            // may be null; a null stream yields an empty object node.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val payload = stream?.use { mapper.readTree(it) } ?: mapper.createObjectNode()
            if (code !in 200..299) {
                val error = payload.get("error")?.asText() ?: "request_failed"
                // A 401 from a password check must not end the session.
                val canSignOut = code == 401 &&
                    !(
                        path == "/me/password" ||
                            (method == "DELETE" && path == "/me" && error == "unauthorized")
                    )
                // Clearing only when the sent token is still current keeps a sign-in that
                // completed during this request: a 401 for an older token leaves the newer one in
                // place.
                if (canSignOut && currentToken != null && currentToken == token) {
                    token = null
                    onSessionInvalidated?.invoke(error)
                }
                throw ApiException(code, error)
            }
            return payload
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Common path for every sign-in: a device id must parse as a UUID or IllegalArgumentException
     * is thrown before sending, and a reply missing either token or user id throws and keeps the
     * previous token.
     */
    private fun login(
        path: String,
        body: MutableMap<String, String>,
        deviceId: String?,
    ): Login {
        deviceId?.let {
            UUID.fromString(it)
            body["deviceId"] = it
        }
        val payload = request("POST", path, body, authenticated = false)
        val loginToken = payload.get("token")?.asText().orEmpty()
        val userId = payload.get("user")?.get("id")?.asText().orEmpty()
        require(loginToken.isNotBlank() && userId.isNotBlank()) { "Invalid sign-in response" }
        token = loginToken
        return Login(loginToken, userId)
    }

    fun signInGoogle(idToken: String, deviceId: String? = null): Login {
        require(idToken.isNotBlank())
        return login("/auth/google", mutableMapOf("idToken" to idToken), deviceId)
    }

    fun signInApple(
        identityToken: String,
        rawNonce: String,
        deviceId: String? = null,
        fullName: String? = null,
    ): Login {
        require(identityToken.isNotBlank() && rawNonce.isNotBlank())
        // fullName is included only when it has text; the map is made mutable because login may
        // add deviceId.
        return login("/auth/apple", buildMap {
            put("identityToken", identityToken)
            put("rawNonce", rawNonce)
            if (!fullName.isNullOrBlank()) put("fullName", fullName)
        }.toMutableMap(), deviceId)
    }

    fun registerEmail(email: String, password: String, lang: String): JsonNode =
        request("POST", "/auth/email/register", mapOf(
            "email" to email.trim(), "password" to password.trim(), "lang" to lang), false)

    fun forgotEmail(email: String, lang: String): JsonNode =
        request("POST", "/auth/email/forgot", mapOf("email" to email.trim(), "lang" to lang), false)

    fun loginEmail(email: String, password: String, deviceId: String): Login =
        login("/auth/email/login", mutableMapOf("email" to email.trim(),
            "password" to password.trim()), deviceId)

    fun verifyEmail(email: String, code: String, deviceId: String): Login =
        login("/auth/email/verify", mutableMapOf("email" to email.trim(),
            "code" to code.trim()), deviceId)

    fun resetEmail(email: String, code: String, newPassword: String, deviceId: String): Login =
        login("/auth/email/reset", mutableMapOf("email" to email.trim(),
            "code" to code.trim(), "newPassword" to newPassword.trim()), deviceId)

    /**
     * This path is exempt from the sign-out rule in request, so a wrong current password raises
     * ApiException but keeps the session.
     */
    fun changePassword(currentPassword: String, newPassword: String): JsonNode =
        request("POST", "/me/password", mapOf(
            "currentPassword" to currentPassword.trim(),
            "newPassword" to newPassword.trim(),
        ))

    /**
     * active and lifetime must be JSON booleans or IllegalArgumentException is thrown; paidUntil
     * is null when absent or JSON null, and locked is null unless it is a boolean.
     */
    fun getEntitlement(): Entitlement {
        val node = request("GET", "/entitlement").get("entitlement")
            ?: error("Missing entitlement")
        require(node.get("active")?.isBoolean == true && node.get("lifetime")?.isBoolean == true)
        return Entitlement(node.get("active").asBoolean(), node.get("lifetime").asBoolean(),
            node.get("paidUntil")?.takeUnless { it.isNull }?.asLong(),
            node.get("locked")?.takeIf { it.isBoolean }?.booleanValue())
    }

    fun account(): JsonNode = request("GET", "/me")

    fun accountProvider(): String {
        val provider = account().get("provider")?.asText().orEmpty()
        check(provider in setOf("apple", "google", "email")) { "Unknown account type" }
        return provider
    }

    /**
     * A 401 with error 'unauthorized' keeps the session, as exempted in request; the token is
     * cleared only once the reply has deleted set to true.
     */
    fun deleteAccount(proof: DeletionProof) {
        val response = request("DELETE", "/me", proof.body())
        if (response.get("deleted")?.asBoolean() != true) {
            error("Account deletion not confirmed")
        }
        token = null
    }

    fun saveProfile(profile: Map<String, Any?>): JsonNode = request("PUT", "/me/profile", profile)
    fun sync(since: Long): JsonNode = request("GET", "/sync?since=$since")
    /**
     * Encoding the id as one segment keeps any '/' it contains inside that segment.
     */
    fun saveExam(
        id: String,
        payload: String,
        modifiedAt: Long,
        shared: Boolean = false,
        memberIds: List<String> = emptyList(),
    ): JsonNode =
        request("PUT", "/exams/${segment(id)}", mapOf(
            "payload" to payload, "modifiedAt" to modifiedAt, "shared" to shared,
            "memberIds" to memberIds))
    fun rosters(): JsonNode = request("GET", "/rosters")
    fun saveRoster(id: String, body: Map<String, Any>): JsonNode = request("PUT", "/rosters/${segment(id)}", body)
    fun results(examId: String): JsonNode = request("GET", "/exams/${segment(examId)}/results")
    fun sendResults(examId: String, records: List<Map<String, Any?>>): JsonNode =
        request("PUT", "/exams/${segment(examId)}/results", mapOf("records" to records))
    fun sendNameImage(examId: String, recordId: String, jpeg: String): JsonNode =
        request("PUT", "/exams/${segment(examId)}/results/images/${segment(recordId)}",
            mapOf("jpeg" to jpeg))
    fun sendPaperImage(examId: String, recordId: String, jpeg: String): JsonNode =
        request("PUT", "/exams/${segment(examId)}/results/papers/${segment(recordId)}",
            mapOf("jpeg" to jpeg))
    fun deleteWebsiteResults(examId: String): JsonNode =
        request("DELETE", "/exams/${segment(examId)}/results")
}
