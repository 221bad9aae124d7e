// Identity tokens the sign-in stand-ins issue for local test identities, and that the API stand-in checks.
package net.ralmevan.atomgrader.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

data class StandInIdentity(
    val subject: String,
    val email: String,
    val firstName: String,
    val lastName: String,
    val nonceHash: String? = null,
) {
    val fullName get() = "$firstName $lastName".trim()
}

class IdentityIssuer(private val name: String) {
    private val issued = ConcurrentHashMap<String, StandInIdentity>()

    fun issue(identity: StandInIdentity): String = "$name.${UUID.randomUUID()}".also { issued[it] = identity }

    fun verify(token: String): StandInIdentity? = issued[token]
}
