/*
 * Stores string and boolean values in one private preferences file, opened through App.CONTEXT on
 * first use of the object. Writes use apply, so they are saved to disk asynchronously, and missing
 * keys read as an empty string or false.
 */
package com.galvilio.fitupdate.sdk

import android.content.Context
import android.content.SharedPreferences
import com.galvilio.fitupdate.App

object SPUtils {
    val preferences: SharedPreferences = App.CONTEXT.getSharedPreferences("spHelper", Context.MODE_PRIVATE)

    fun putStringValue(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getStringValue(key: String): String {
        return preferences.getString(key, "") ?: ""
    }
    fun getBoolean(key: String): Boolean {
        return  preferences.getBoolean(key, false)
    }
    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
