/*
 * Stores the app's language choice, Arabic or English, and applies it to activity contexts. On API
 * 33+ the system LocaleManager keeps the choice; below that, a private preferences file keeps it.
 * wrap is called from attachBaseContext so each activity starts with that locale and its layout
 * direction.
 */
package net.ralmevan.atomgrader

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.activity.ComponentActivity
import java.util.Locale

object AtomAppLanguage {
    private const val PREFERENCES = "app_language"
    private const val LANGUAGE_TAG = "language_tag"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun hasSelection(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 33) {
            // An empty application locale list means no language has been chosen yet.
            !context.getSystemService(LocaleManager::class.java).applicationLocales.isEmpty
        } else {
            preferences(context).contains(LANGUAGE_TAG)
        }

    fun apply(activity: ComponentActivity, tag: String) {
        require(tag == "ar" || tag == "en")
        if (Build.VERSION.SDK_INT >= 33) {
            val manager = activity.getSystemService(LocaleManager::class.java)
            val locales = LocaleList.forLanguageTags(tag)
            // Assigning only when the locales differ avoids a needless configuration change.
            if (manager.applicationLocales != locales) manager.applicationLocales = locales
        } else if (preferences(activity).getString(LANGUAGE_TAG, null) != tag) {
            preferences(activity).edit().putString(LANGUAGE_TAG, tag).apply()
            // Recreating runs attachBaseContext again, so wrap picks up the newly stored tag.
            activity.recreate()
        }
    }

    fun fromProfile(value: String): String? =
        when (value) { "arabic" -> "ar"; "english" -> "en"; else -> null }

    fun wrap(context: Context): Context {
        val tag = if (Build.VERSION.SDK_INT >= 33) {
            // If the system already holds an app locale, the platform has applied it, so the
            // context is returned as is; with none set, Arabic is used.
            if (!context.getSystemService(LocaleManager::class.java).applicationLocales.isEmpty) return context
            "ar"
        } else preferences(context).getString(LANGUAGE_TAG, "ar") ?: "ar"
        val locale = Locale.forLanguageTag(tag)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList(locale))
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }
}
