package net.ralmevan.atomgrader

import android.content.Context
import java.util.UUID

/** The stored session and this installation's device id, kept in app-private preferences. */
class SecureSessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("atom_session", Context.MODE_PRIVATE)

    fun saveSession(token: String, userId: String) {
        preferences.edit().putString("token", token).putString("userId", userId).commit()
    }

    fun loadSession(): Pair<String, String>? {
        val token = preferences.getString("token", null)
        val userId = preferences.getString("userId", null)
        return if (token.isNullOrBlank() || userId.isNullOrBlank()) null else token to userId
    }

    fun clearSession() {
        preferences.edit().remove("token").remove("userId").commit()
    }

    /** A random UUID made once per installation; the lock keeps two screens from making different ones. */
    fun deviceId(): String = synchronized(SecureSessionStore::class.java) {
        preferences.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("deviceId", it).commit() }
    }
}
