// Apple sign-in stand-in (runs and tests): answers the authorize URL the app opened with the callback URL Apple
// would redirect to, holding an identity token bound to that URL's nonce hash (issued by AppleSignInStandIn.issuer).
package net.ralmevan.atomgrader.stubs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

object AppleSignInStandIn {
    val issuer = IdentityIssuer("apple")
    private val defaultIdentity = StandInIdentity("apple-test-1", "apple.teacher@example.com", "Apple", "Teacher")
    @Volatile var identity = defaultIdentity
    // Apple sends the user's name only on the first authorization of each identity.
    private val named = ConcurrentHashMap.newKeySet<String>()

    fun callbackFor(authorizeUrl: String): String {
        val uri = URI(authorizeUrl)
        require(uri.scheme == "https" && uri.host == "appleid.apple.com" && uri.path == "/auth/authorize")
        val query = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val parts = it.split("=", limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
        val state = query["state"].orEmpty(); val nonceHash = query["nonce"].orEmpty()
        require(state.isNotBlank() && nonceHash.isNotBlank() && query["client_id"].orEmpty().isNotBlank())
        require("id_token" in query["response_type"].orEmpty().split(" "))
        val id = identity
        val fields = mutableListOf("state" to state, "id_token" to issuer.issue(id.copy(nonceHash = nonceHash)))
        if ("name" in query["scope"].orEmpty().split(" ") && named.add(id.subject)) {
            fields += "user" to jacksonObjectMapper().writeValueAsString(mapOf(
                "name" to mapOf("firstName" to id.firstName, "lastName" to id.lastName), "email" to id.email))
        }
        return "atomgrader-apple://callback?" +
            fields.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
    }

    fun reset() { identity = defaultIdentity; named.clear() }
}
