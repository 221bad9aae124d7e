package net.ralmevan.atomgrader.client

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom

// The Apple sign-in callback, as a pure parser so it is unit-testable and
// its rules are reviewable as rules:
//
// - the state echo is compared in constant time
// - duplicate callback fields are rejected
// - the display name is taken from the optional `user` object
// - callback URLs longer than 20,000 characters are rejected
object AppleSignIn {

    fun randomHex(bytes: Int): String {
        require(bytes in 1..64)
        val buf = ByteArray(bytes)
        SecureRandom().nextBytes(buf)
        return buf.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /** SHA-256 digest of the raw nonce, each byte formatted and joined. */
    fun nonceHash(raw: String): String =
        MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun parseCallback(url: String, expectedState: String): AppleCallback {
        require(expectedState.isNotBlank())
        require(url.length <= 20_000)
        val uri = URI(url)
        require(uri.scheme == "atomgrader-apple" && uri.host == "callback" &&
            uri.userInfo == null && uri.port == -1 && uri.fragment == null)

        val query = mutableMapOf<String, String>()
        for (pair in (uri.rawQuery ?: "").split("&")) {
            if (pair.isEmpty()) continue
            val parts = pair.split("=", limit = 2)
            val key = URLDecoder.decode(parts[0], "UTF-8")
            val value = URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            require(query.put(key, value) == null) { "Duplicate callback field" }
        }

        val echoed = query["state"] ?: throw IllegalArgumentException("Missing state")
        require(MessageDigest.isEqual(
            echoed.toByteArray(Charsets.UTF_8), expectedState.toByteArray(Charsets.UTF_8)
        )) { "State mismatch" }

        require("error" !in query) { "Apple sign-in cancelled or failed" }

        val idToken = query["id_token"].orEmpty()
        require(idToken.isNotBlank())

        var fullName: String? = null
        query["user"]?.takeIf { it.isNotBlank() }?.let { userJson ->
            val name = jacksonObjectMapper().readTree(userJson).get("name")
            listOfNotNull(nameField(name, "firstName"), nameField(name, "lastName"))
                .filter { it.isNotEmpty() }
                .joinToString(" ")
                .takeIf { it.isNotEmpty() }
                ?.let { fullName = it }
        }

        return AppleCallback(idToken, fullName)
    }

    private fun nameField(node: JsonNode?, field: String): String? =
        node?.get(field)?.takeIf { it.isTextual }?.asText()?.trim()
}
