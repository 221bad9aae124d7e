/*
 * Holds the proof a user gives to authorize account deletion, as one of three variants; body()
 * turns it into a request map.
 */
package net.ralmevan.atomgrader.client

sealed class DeletionProof {
    data class Password(val password: String) : DeletionProof()

    data class Google(val idToken: String) : DeletionProof()

    data class Apple(val identityToken: String, val rawNonce: String) : DeletionProof()

    /**
     * Passwords are trimmed and sent at top level, while token variants nest under a proof map
     * tagged with a provider.
     */
    internal fun body(): Map<String, Any> = when (this) {
        is Password -> mapOf("password" to password.trim())
        is Google -> mapOf("proof" to mapOf("provider" to "google", "idToken" to idToken))
        is Apple -> mapOf(
            "proof" to mapOf(
                "provider" to "apple",
                "identityToken" to identityToken,
                "rawNonce" to rawNonce,
            ),
        )
    }
}
