package net.ralmevan.atomgrader

import net.ralmevan.atomgrader.client.Login

// Signs in with the Google ID token and this installation's device ID.
internal fun MainActivity.loginWithGoogle(idToken: String): Login {
    // The device ID comes from the secure store, not the token.
    return api.signInGoogle(idToken, secure.deviceId())
}
