// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar), which no registry serves:
// the members the app calls.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import okhttp3.Cookie
import okhttp3.HttpUrl

/** Stores each cookie as its Set-Cookie text beside the URL it came from. */
class SharedPrefsCookiePersistor(context: Context) {
    private val prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> = prefs.all.values.mapNotNull { value ->
        val parts = (value as String).split('\n', limit = 2)
        HttpUrl.parse(parts[0])?.let { Cookie.parse(it, parts[1]) }
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach {
            val url = (if (it.secure()) "https://" else "http://") + it.domain() + it.path()
            // The library stores serialized cookies under keys of URL and name, so neither reads
            // the other's entries.
            editor.putString(SetCookieCache.key(it), url + "\n" + it)
        }
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { editor.remove(SetCookieCache.key(it)) }
        editor.apply()
    }
}
