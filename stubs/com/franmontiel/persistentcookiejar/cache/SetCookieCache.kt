// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar), which no registry serves:
// the members the app calls.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

/** One cookie per name, domain and path; a newer one replaces the older. */
class SetCookieCache {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        newCookies.forEach { cookies[key(it)] = it }
    }

    fun all(): List<Cookie> = cookies.values.toList()

    fun removeExpired(now: Long): List<Cookie> {
        val expired = cookies.values.filter { it.expiresAt() < now }
        expired.forEach { cookies.remove(key(it)) }
        return expired
    }

    companion object {
        /**
         * The library also keys on the secure and host-only flags.
         */
        fun key(cookie: Cookie) = "${cookie.name()}|${cookie.domain()}|${cookie.path()}"
    }
}
